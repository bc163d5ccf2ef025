/*
 * JavaFX trial application whose start method builds one window: a toolbar on top and a tab pane
 * in the centre. Each tab holds a separate control experiment: an anchored button, a box of
 * buttons with a fade animation, a split pane with an animated divider, draggable shapes, a styled
 * list, the navigation controller's view and a popover. Event handlers work on final locals
 * captured from start, such as the fade and the split pane. The scene loads javafx.css from this
 * class's package before the stage is shown.
 */
package com.dormetor.ext.form;

import com.dormetor.util.Resources;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

public class JavaFxTest extends Application
{

	/**
	 * Passing the class explicitly makes the JavaFX runtime create a JavaFxTest and call start on
	 * the application thread.
	 */
	public static void main(String[] args)
	{
		launch(JavaFxTest.class, args);
	}

	@Override
	public void start(final Stage stage)
	{
		
		// sous menu :
		final HBox hbox = new HBox();
		// Aligns the button and the label on their text baselines.
		hbox.setAlignment(Pos.BASELINE_LEFT);
		hbox.getChildren().add(new Button("hihi"));
		hbox.getChildren().add(new Label("bouh !"));

		final VBox box = new VBox();
		box.setSpacing(5);
		Button button = new Button("coucou");
		// Asks the enclosing VBox to give any extra height to this button.
		VBox.setVgrow(button, Priority.ALWAYS);
		// Scaling is a transform, so the button is drawn at half width while the VBox still lays
		// it out at full size.
		button.setScaleX(0.5);

		Button b2 = new Button("stop/arrete le fade");
		b2.setTooltip(new Tooltip("pouet"));

		final MenuButton menu = new MenuButton();
		menu.getItems().add(new MenuItem("test"){});

		ChoiceBox<String> choice = new ChoiceBox<String>();
		List<String> items = new ArrayList<String>();
		items.add("titi");
		items.add("toto");
		// ObservableListWrapper is an internal com.sun class. It wraps the plain list so the
		// choice box offers titi and toto.
		choice.setItems((ObservableList<String>) new ObservableListWrapper<String>(items));

		box.getChildren().add(button);
		box.getChildren().add(b2);
		box.getChildren().add(menu);
		box.getChildren().add(choice);
		box.getChildren().add(hbox);
		final Rectangle rect = new Rectangle(10, 10, 100, 100);
		rect.setFill(Color.AQUAMARINE);
		box.getChildren().add(rect);

		BoxBlur bb = new BoxBlur();
		bb.setWidth(5);
		bb.setHeight(5);
		bb.setIterations(3);
		// Three passes of a 5 by 5 box blur draw the menu button blurred.
		menu.setEffect(bb);

		// The fade is not started here. It only begins when b2 is first pressed.
		final FadeTransition fade = new FadeTransition(Duration.seconds(1), rect);
		fade.setFromValue(1.0f);
		fade.setAutoReverse(true);
		// With auto-reverse, opacity goes 1 to 0 over one second,
		// then back, forever.
		fade.setCycleCount(Animation.INDEFINITE); // infini
		fade.setToValue(0.f);

		// Toggles the fade. If it is running it stops, otherwise play starts or restarts it.
		b2.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				System.out.println("pouet");
				if (fade.getStatus() == Animation.Status.RUNNING)
					fade.stop();
				else
					fade.play();
			}
		});

		AnchorPane pane = new AnchorPane();
		pane.setPadding(new Insets(10, 10, 10, 10));
		Button coucou = new Button("coucou");
		pane.getChildren().add(coucou);
		// Anchors place the button 10 from the top and 20 from the left of the anchor pane.
		AnchorPane.setTopAnchor(coucou, 10d);
		AnchorPane.setLeftAnchor(coucou, 20d);
		pane.setStyle("-fx-background-color: #336699;"); // l'information de style.

		// Split pane
		final SplitPane split = new SplitPane();
		ListView list = new ListView();
		// A list of 100000 entries whose items are the index as text, so get(42) gives "42".
		// Nothing is stored; each value is built on request.
		AbstractList content = new AbstractList()
		{

			@Override
			public int size()
			{
				return 100000;
			}

			@Override
			public Object get(int index)
			{
				return index+"";
			}

			@Override
			public boolean isEmpty()
			{
				// Kept consistent with size, which is never zero.
				return false;
			}
		};

		// observableArrayList copies the content, so all 100000 strings are built here. The same
		// happens again for list2, which gets its own copy.
		list.setItems(FXCollections.observableArrayList(content));
		
		HBox right = new HBox();
		Button anim = new Button("animate close");
		anim.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				System.out.println("anim");
				// Each press builds a new one-second Transition. interpolate receives fract from 0
				// to 1, and divider position 0 is the left edge of the split and 1 the right edge.
				// The divider therefore jumps left, then sweeps right, eased at both ends by
				// EASE_BOTH.
				Transition t = new Transition()
				{
					{
						setCycleDuration(Duration.millis(1000));
					}

					@Override
					protected void interpolate(double fract)
					{
						System.out.println("interpolate "+fract);
						split.setDividerPosition(0, fract);
					}	
				};
				t.setInterpolator(Interpolator.EASE_BOTH);
				t.play();
				
			}
		});
		right.getChildren().add(anim);
		right.setStyle("-fx-background-color: red;");
		
		split.getItems().addAll(list, right);

		ListView list2 = new ListView();
		list2.setItems(FXCollections.observableArrayList(content));
		// Every cell made by this factory adds the style class coucou on each update. Rules for
		// that class in the loaded stylesheet apply to these cells.
		list2.setCellFactory(new Callback<ListView<String>, ListCell<String>>()
		{

			@Override
			public ListCell<String> call(ListView<String> list)
			{
				return new ListCell<String>()
				{
					
					@Override
					public void updateItem(String item, boolean empty)
					{
						// The super call must come first so the cell records its new item and
						// empty flag.
						super.updateItem(item, empty);
						getStyleClass().add("coucou");
						Rectangle rect = new Rectangle(100,20);
						if(item!=null)
						{
							rect.setFill(Color.ALICEBLUE);
						}
						
					}

				};
			}
			

		});

		
		Pane canvas = new Pane();
		Circle circle = new Circle(100, 50, 50);
		SVGPath svg = new SVGPath();
		svg.setContent("M40,60 C42,48 44,30 25,32");
		// One handler, and so one x and y, is shared by the circle and the path. This is sound
		// because every drag starts with a press that resets them. On press it stores the offset
		// from the mouse to the node's layout position, and on drag it puts the node back at mouse
		// plus offset. Example: layoutX 0 and a press at sceneX 130 give x = -130, so dragging to
		// 150 sets layoutX to 20.
		EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>()
		{
			private double x;
			private double y;

			@Override
			public void handle(MouseEvent e)
			{
				if (e.getEventType() == MouseEvent.MOUSE_PRESSED)
				{
					System.out.println("press");
					x = ((Node)e.getSource()).getLayoutX() - e.getSceneX();
					y = ((Node)e.getSource()).getLayoutY() - e.getSceneY();
				}
				else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED)
				{
					((Node)e.getSource()).setLayoutX(e.getSceneX() + x);
					((Node)e.getSource()).setLayoutY(e.getSceneY() + y);
					System.out.println("drag");
				}
			}
		};
		circle.setOnMousePressed(handler);
		circle.setOnMouseDragged(handler);
		svg.setOnMousePressed(handler);
		svg.setOnMouseDragged(handler);
		canvas.getChildren().add(circle);
		canvas.getChildren().add(svg);
		
		CNavigationController nc = new CNavigationController();
		
		Popover popover = new Popover();
		// The page shows a single button and has the title coucou. setPopover keeps nothing, so
		// getPopover returns null, and both side button texts are null.
		popover.pushPage(new Popover.Page()
		{

			Button button = new Button("coucou");

			@Override
			public void setPopover(Popover popover)
			{

			}

			@Override
			public Popover getPopover()
			{
				return null;
			}

			@Override
			public Node getPageNode()
			{
				return button;
			}

			@Override
			public String getPageTitle()
			{
				return "coucou";
			}

			@Override
			public String leftButtonText()
			{
				return null;
			}

			@Override
			public void handleLeftButton()
			{

			}

			@Override
			public String rightButtonText()
			{
				return null;
			}

			@Override
			public void handleRightButton()
			{

			}

			@Override
			public void handleShown()
			{

			}

			@Override
			public void handleHidden()
			{

			}
		});
		popover.show();
		popover.getPagesPane().setVisible(true);
		popover.setVisible(true);
		popover.setPrefSize(100, 100);
		
		// Tab pane
		TabPane tabs = new TabPane();
		// The contents below are set by index, so these seven adds must stay in this order. Index
		// 0 gets the anchor pane, 1 the box, 2 the split pane, 3 the shapes, 4 the styled list, 5
		// the navigation view and 6 the popover.
		tabs.getTabs().add(new Tab("coucou"));
		tabs.getTabs().add(new Tab("un deuxième"));
		tabs.getTabs().add(new Tab("un 3éeme"));
		tabs.getTabs().add(new Tab("shapes"));
		tabs.getTabs().add(new Tab("rich list"));
		tabs.getTabs().add(new Tab("navigation controller"));
		tabs.getTabs().add(new Tab("popover"));
		
		// Only the first tab cannot be closed.
		tabs.getTabs().get(0).setClosable(false);
		tabs.getTabs().get(0).setContent(pane);
		tabs.getTabs().get(1).setContent(box);
		tabs.getTabs().get(2).setContent(split);
		tabs.getTabs().get(3).setContent(canvas);
		tabs.getTabs().get(4).setContent(list2);
		tabs.getTabs().get(5).setContent(nc.getView());
		tabs.getTabs().get(6).setContent(popover);
		
		// Effets
		final DropShadow effect = new DropShadow(10, 0, 0, Color.rgb(242, 240, 209));
		effect.setBlurType(BlurType.GAUSSIAN);
		
		final Button b = new Button();
		final ImageView imageView = new ImageView(new Image(Resources.getInputStream("img/edit-contrast.png")));
		// Entering the button sets the glow and leaving it clears it, so the image glows only
		// while hovered.
		b.setOnMouseEntered(new EventHandler()
           {
               public void handle(javafx.event.Event event)
               {
            	System.out.println("hop");
                 imageView.setEffect(effect);
               }
           });
		b.setOnMouseExited(new EventHandler()
           {
               public void handle(javafx.event.Event event)
               {
            	System.out.println("hop");
                 imageView.setEffect(null);
               }
           });
		Light.Distant light = new Light.Distant();
		light.setAzimuth(-135.0f);

		Lighting lighting = new Lighting();
		lighting.setLight(light);
		lighting.setSurfaceScale(5.0f);

		
		b.setGraphic(imageView);
		

		ToolBar toolbar = new ToolBar();
		toolbar.getItems().add(new Button("test"));
		toolbar.getItems().add(b);
		// Border pane (le conteneur) :
		BorderPane main = new BorderPane();
		main.setCenter(tabs);
		main.setTop(toolbar);

		// Construction de la scene finale et plug de la stylesheet :
		Scene scene = new Scene(main, 800, 600);
		// The stylesheet is looked up beside this class. If it is missing, getResource returns
		// null and toExternalForm throws before the stage is shown.
		scene.getStylesheets().add(this.getClass().getResource("javafx.css").toExternalForm());
		stage.setScene(scene);
		stage.setResizable(true);
		stage.show();
		// A click anywhere in the scene prints a line. This includes clicks that controls also
		// handle.
		scene.setOnMouseClicked(new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(MouseEvent event)
			{
				System.out.println("yaa");
			}
		});
	}
}
