/*
 * Keeps a thumbnail field in step with a binary content field whenever a CObject of the listened
 * class is created or updated. The thumbnail is generated from the new content value at thumbSize,
 * which defaults to 100. It is cleared when the new content is null while a thumbnail is present.
 * When generation fails, the problem is logged and the thumbnail is set to null instead of the
 * save failing.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.util.Log;
import com.dormetor.util.ThumbGenerator;

import java.io.IOException;

public class CThumbListener extends CClassAdapter {

    private String dataField;
    private String thumbField;
    /**
     * Size passed to ThumbGenerator; subclasses can change it.
     */
    protected int thumbSize=100;


    public CThumbListener(String dataField, String thumbField)
    {
        this.dataField = dataField;
        this.thumbField = thumbField;
    }

    public void create(CClass klass, CObject object) {
        updateThumb(klass,object);
    }

    public void update(CClass klass, CObject object) throws CException
    {
        updateThumb(klass,object);
    }

    public void updateThumb(CClass klass,CObject object) throws CException
    {
        updateThumb(klass, dataField,thumbField,object);
    }

    public void updateThumb(CClass klass, String contentField,String thumbField,CObject object) throws CException
    {
        // Cases: new content null with a thumbnail present clears it; new content present
        // regenerates it; both null changes nothing.
        if (object.getNewValue(contentField)==null && object.getValue(thumbField)!=null)
        {
            object.setValue(thumbField,null);
        }
        else if (object.getNewValue(contentField)!=null)
        {
            try {

                // The new content value must be a byte array, because it is cast directly.
                byte[] thumb=createThumb((byte[])object.getNewValue(contentField),thumbSize);
                object.setValue(thumbField,thumb);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception from ThumbGenerator is caught here and gives null, so an unreadable image ends
     * with the thumbnail field set to null.
     */
    private byte[] createThumb(byte[] content,int size) throws IOException {
        try {
            return ThumbGenerator.createThumb(content, size);
        }
        catch (Exception ex)
        {
            Log.warning("unable to create thumb");
        }
        return null;
    }
}
