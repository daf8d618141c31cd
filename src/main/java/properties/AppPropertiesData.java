/*
 * JAXB root for the settings XML, written as a Properties element holding lastModified, a Defaults
 * element and debugMode, in that order. The debug flag sits in a JavaFX property so it can be
 * observed, while JAXB sees only its boolean getter and setter.
 */
package properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "lastModified", "defaultProperties", "debugMode" })
@XmlRootElement(name = "Properties")
public class AppPropertiesData {

    public String lastModified = "";
    
	private BooleanProperty debugModeProperty;
    
    @XmlElement(name = "Defaults")
    public qpsProperties defaultProperties;

    public AppPropertiesData() {
    	debugModeProperty = new SimpleBooleanProperty(false);
    	// Null means no defaults were supplied yet; AppProperties fills them in.
    	defaultProperties = null;
    }

        
    public boolean getDebugMode() {
        
    	return debugModeProperty.get();
    }
    
    public void setDebugMode(boolean debugMode) {
        debugModeProperty.set(debugMode);
    }
    
    @XmlTransient
    public BooleanProperty getDebugModeProperty() {
    	return debugModeProperty;
    }
    
    public void setDebugModeProperty(BooleanProperty debugModeProperty) {
    	this.debugModeProperty = debugModeProperty;
    }

}
