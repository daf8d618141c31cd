/*
 * Puts a jfxtras RadialMenu inside a Swing JFXPanel so Swing code can position, show and hide it.
 * The constructor only schedules createScene on the JavaFX thread. That method builds the menu,
 * fills it with a fixed nested sample tree, adds it to the shared Globals.root scene graph and
 * hides it. setLocation, setVisible and isVisible then act on the menu node, not on the Swing
 * component.
 */
package application;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.paint.LinearGradient;

import jfxtras.labs.scene.control.radialmenu.RadialContainerMenuItem;
import jfxtras.labs.scene.control.radialmenu.RadialMenu;
import jfxtras.labs.scene.control.radialmenu.RadialMenuItem;

public class JFXRadialMenu extends JFXPanel{
	
	static final long serialVersionUID = 0L;
	protected RadialMenu radialMenu;
	  public Double menuSize = 15D;
	  public Double containerSize = 30D;
	  public Double initialAngle = -90D;
	  public Double innerRadius = 10D;
	  public Double radius = 30D;
	  public Double offset = 5D;
	  
	 
	  public JFXRadialMenu() {
		  Platform.setImplicitExit(true);
		  // JavaFX nodes must be built on the FX thread, so the constructor returns before
		  // radialMenu exists; until createScene has run the field is null, and setVisible,
		  // isVisible and setLocation cannot use it.
		  Platform.runLater(new Runnable() {
	            @Override
	            public void run() {
	               createScene();
	            }
	       });
	  }
	  private void createScene() {
		  Group root  =  new Group();
		  Scene scene  =  new Scene(root , 120, 100, new Color(0,0,0,0));
		  
		  createRadialMenu();
		  testItems();
		  // the menu lives in the shared scene graph, not in this panel's scene
		  Globals.root.getChildren().add(radialMenu);
		  validate();
		  setOpaque(true);
		  // This goes through the override below, so it hides the menu node in Globals.root, which
		  // stays invisible until a caller shows it.
		  setVisible(false);
		  setBackground(new java.awt.Color(0f,0f,0f,0f));
	  }
	  private final int trans = 0;
	  public void setLocation(double x,  double y){
		  radialMenu.setLayoutX(x - trans);
		  radialMenu.setLayoutY(y - trans);	  
	  }
	  
	  
	  public void setVisible(boolean visible){
		  radialMenu.setVisible(visible);
	  }
	  
	  public boolean isVisible(){
		  return radialMenu.isVisible();
	  }
	/**
	 * Builds a four-level sample tree: the top holds level1Item and level1Container, each
	 * container holds one plain item plus the next container, and level3Container holds only
	 * level4Item. Items get a null graphic, and radialMenu must already exist.
	 */
	private void testItems(){
		Node filler  =  null;
		RadialContainerMenuItem level1Container = new RadialContainerMenuItem(containerSize,"Level 1 Container", filler);
		RadialMenuItem level1Item = new RadialMenuItem(menuSize,"level 1 item", filler, null);
		RadialContainerMenuItem level2Container = new RadialContainerMenuItem(containerSize,"Level 2 Container", filler);
		RadialMenuItem level2Item = new RadialMenuItem(menuSize, "level 2 item", filler, null);
		RadialContainerMenuItem level3Container = new RadialContainerMenuItem(containerSize,"Level 3 Container", filler);
		RadialMenuItem level3Item = new RadialMenuItem(menuSize,"level 3 item", filler, null);
		RadialMenuItem level4Item = new RadialMenuItem(menuSize,"level 4 item", filler, null);
		level1Container.addMenuItem(level2Item);
		level1Container.addMenuItem(level2Container);
		level2Container.addMenuItem(level3Item);
		level2Container.addMenuItem(level3Container);
		level3Container.addMenuItem(level4Item);
		radialMenu.addMenuItem(level1Item);
		radialMenu.addMenuItem(level1Container);
	}
	public void createRadialMenu() {
		String transBackgroundColour = "0xffffff99";
		String backgroundMouseOnColour = "0x949494ff";
		LinearGradient transBackground = LinearGradient.valueOf("linear-gradient(from 0% 0% to 100% 100%, " + transBackgroundColour +  " 100%)"); 
		LinearGradient backgroundMouseOn = LinearGradient.valueOf("linear-gradient(from 0% 0% to 100% 100%, " + backgroundMouseOnColour + " 100%)");
		// The angle and radii come from the public fields as they stand when this runs, so callers
		// must set those fields before the FX thread reaches createScene.
		radialMenu = new RadialMenu(initialAngle, innerRadius, radius, offset, transBackground, backgroundMouseOn, Color.DARKGREY.darker().darker(), Color.DARKGREY.darker(),false,RadialMenu.CenterVisibility.ALWAYS,null); 
		radialMenu.setTranslateX(0);
		radialMenu.setTranslateY(0);
	  }

}
