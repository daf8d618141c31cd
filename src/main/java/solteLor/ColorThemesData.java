/*
 * JAXB root "ThemeColors" wrapping the theme properties; setColorMap links them to the live colour
 * map before saving.
 */
package solteLor;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ThemeColors")
public class ColorThemesData {
	
	@XmlElement
	public ColorThemesProperties colorThemesProperties;
	
	public void setColorMap(){
		colorThemesProperties.initColorMap();
	}
}
