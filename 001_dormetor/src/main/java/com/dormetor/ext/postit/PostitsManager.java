/*
 * Keeps note widgets on a Swing container in step with the stored note records attached to one
 * object of one class. loadPostits must run first: it sets the target object, queries that
 * object's notes, builds the widget-to-record map and listens for record changes. createNewPostit
 * and the widget callbacks rely on that map and object. Local edits flow from widget to XML to a
 * session create, update or delete. The isUpdating flag, set under a lock around those writes,
 * makes the query listener ignore events that arrive while a write is running, so those events are
 * not applied again to the widgets.
 */
package com.dormetor.ext.postit;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.ui.Postit;

import java.awt.Container;
import java.awt.Point;
import java.util.LinkedHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PostitsManager implements Postit.PostitListener {

    private boolean postitsVisible = true;
    /**
     * Pour indiquer qu'on est en cours de mise à jour d'un postit, de manière à
     * ne pas rafraichir à nouveau ce post-it si le recevoir
     */
    private boolean isUpdating = false;
    /**
     * When true, notes loaded from records are moved back inside the container bounds, but only
     * once the container has a width.
     */
    private boolean ensureVisible = false;
    public static final String POSTITS_MANAGER_PROPERTY = "postitsManager";
    private CObjectSet postitsObjects;
    /**
     * Maps each widget to its record, in load order. It stays null until the first loadPostits
     * call, and every method that reads it except toggleVisibility needs that call first.
     */
    private LinkedHashMap<Postit, CObject> postits;
    private CClass cclass;
    private Container container;
    private CObject object;

    public PostitsManager(Container container, CClass cclass) {
        super();
        this.cclass = cclass;
        this.container = container;
    }

    public void toggleVisibility() {
        // The flag flips even when no notes are loaded, and loadPostit applies it to notes loaded
        // later.
        postitsVisible = !postitsVisible;
        if (postits != null) {
            for (Postit postit : postits.keySet()) {
                postit.setVisible(postitsVisible);
            }
        }
    }

    public void createNewPostit(Point location) {
        final Postit postit = new Postit(container);
        // The record is stored and mapped before this manager becomes the widget's listener and
        // before the widget gets its location.
        createPostit(postit);

        postit.setPostitListener(this);
        postit.setLocation(location);
        if (container instanceof JComponent) {
            ((JComponent) container).revalidate();
        }
        container.repaint();
        // The focus request is queued on the event thread, so it runs after the current event has
        // been handled.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                postit.requestFocus();
            }
        });
    }

    private void createPostit(Postit postit) {
        synchronized (this) {
            // If the query set reports the new record while this flag is set, objectAdded ignores
            // it. The widget is already mapped, so building a second one from the same XML is
            // avoided.
            isUpdating = true;
            try {
                CObject cpostit = new CObject(CClass.get(PostitCClass.POSTIT_CLASS));
                cpostit.setValue(PostitCClass.TARGET_CCLASS_FIELD, cclass.getId());
                cpostit.setValue(PostitCClass.TARGET_ID_FIELD, object.getId());
                cpostit.setValue(PostitCClass.CONTENT_FIELD, postit.getXmlString());
                CSession.getInstance().create(cpostit);
                postits.put(postit, cpostit);
            } finally {
                isUpdating = false;
            }
        }
    }

    public void updatePostit(Postit postit) {
        synchronized (this) {
            isUpdating = true;
            try {
                // For a widget that is not in the map this gives null.
                CObject obj = postits.get(postit);
                obj.setValue(PostitCClass.CONTENT_FIELD, postit.getXmlString());
                CSession.getInstance().update(obj);
            } finally {
                isUpdating = false;
            }
        }
    }

    public void loadPostits(CObject object) {
        this.object = object;
        if (postitsObjects != null) {
            postitsObjects.dispose();
        }
        CClass pclass = CClass.get(PostitCClass.POSTIT_CLASS);
        CFilter filter = new CFilter();
        // Selects the records whose target class is this manager's class and whose target id is
        // the given object's id.
        filter.add(pclass.getField(PostitCClass.TARGET_CCLASS_FIELD), cclass.getId());
        filter.add(pclass.getField(PostitCClass.TARGET_ID_FIELD), object.getId());
        postitsObjects = CSession.getInstance().query(pclass, filter);
        // ecouteur sur les post-its en bdd
        postitsObjects.addListener(new CObjectSetListener() {

            @Override
            public void setChanged(CObjectSetEvent e) {
            }

            @Override
            public void objectAdded(CObjectSetEvent e) {
                if (!isUpdating) {
                    loadPostit(e.getObject());
                    container.repaint();
                }
            }

            @Override
            public void objectChanged(CObjectSetEvent e) {
                if (!isUpdating) {
                    updatePostit(e.getObject());
                }
            }

            @Override
            public void objectRemoved(CObjectSetEvent e) {
                if (!isUpdating) {
                    removePostit(e.getObject());
                    container.repaint();
                }
            }
        });
        // suppression des post-its
        if (postits != null) {
            // suppression des références au composant parent
            for (Postit postit : postits.keySet()) {
                // The listener is cleared before removal, so the detached widgets can no longer
                // write to their records through this manager.
                postit.setPostitListener(null);
                postit.getParent().remove(postit);
            }
        }
        // The map is rebuilt from scratch with one widget per record, in query order.
        postits = new LinkedHashMap<Postit, CObject>();
        for (int i = 0; i < postitsObjects.size(); i++) {
            loadPostit(postitsObjects.get(i));
        }
    }

    public void updatePostitFromXml(final Postit postit, CObject postitObject) {
        try {
            String xml = postitObject.getString(PostitCClass.CONTENT_FIELD);
            Postit.updatePostitFromXml(postit, xml);
        } catch (Exception e) {
            // A content string that cannot be parsed is only printed, and the widget keeps its
            // current state.
            e.printStackTrace();
        }
    }

    private void loadPostit(CObject postitObject) {
        try {
            String xml = postitObject.getString(PostitCClass.CONTENT_FIELD);
            // If parsing fails, the exception is printed and the record gets no widget or map
            // entry.
            final Postit postit = Postit.createPostitFromXml(container, xml);
            postit.setVisible(postitsVisible);
            ensureVisible(postit);
            postit.setPostitListener(this);
            postits.put(postit, postitObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEnsureVisible(boolean ensureVisible) {
        this.ensureVisible = ensureVisible;
    }

    private void ensureVisible(Postit postit) {
        // While the container has not been laid out its width is 0, and clamping then would pull
        // every note to negative coordinates.
        if (ensureVisible && container.getWidth()>0) {
                maybeUpdatePostitLocation(postit);
        }
    }

    private void maybeUpdatePostitLocation(Postit postit) {
        System.out.println("erf");
        Point p = postit.getLocation();
        // Example: in a container 400 wide, a note 100 wide at x 350 moves to x 300. A note wider
        // than the container ends up at a negative x.
        if (p.x + postit.getWidth() > container.getWidth()) {
            p.x = container.getWidth() - postit.getWidth();
        }
        if (p.y + postit.getHeight() > container.getHeight()) {
            p.y = container.getHeight() - postit.getHeight();
        }
        postit.setLocation(p);
    }

    private void removePostit(CObject postitObject) {
        // The lookup matches by reference, so only the exact record instance held in the map is
        // found. An unknown record changes nothing.
        Postit postit = getPostitFromObject(postitObject);
        if (postit != null) {
            postits.remove(postit);
            postit.getParent().remove(postit);
            postit.setPostitListener(null);
        }
    }

    private void updatePostit(CObject postitObject) {
        Postit postit = getPostitFromObject(postitObject);
        updatePostitFromXml(postit, postitObject);
    }

    /**
     * Linear scan over the map comparing values with ==.
     */
    private Postit getPostitFromObject(CObject postitObject) {
        for (Postit post : postits.keySet()) {
            if (postits.get(post) == postitObject) {
                return post;
            }
        }
        return null;
    }

    @Override
    public void postitChanged(Postit postit) {
        System.out.println("postit changed : " + postit.getXmlString());
        updatePostit(postit);
    }

    @Override
    public void postitDestroyed(Postit postit) {
        System.out.println("postit destroyed");
        synchronized (this) {
            isUpdating = true;
            try {
                CObject postitObject = postits.get(postit);
                // The record is deleted and the map entry dropped under the flag. Removing the
                // widget from the container is left to the caller.
                CSession.getInstance().delete(postitObject);
                postits.remove(postit);
            } finally {
                isUpdating = false;
            }
        }
    }
}
