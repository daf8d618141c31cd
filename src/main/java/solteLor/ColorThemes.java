/*
 * Keeps one shared set of theme data and moves it to and from XML files in the themes directory,
 * one file per theme named after it. Saving points the data at the application's live colour map
 * and writes it with JAXB. Loading reads a file and replaces the static data, which the
 * preferences page then reads colour by colour.
 */
package solteLor;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import properties.AppProperties;

/**
 * this class stores the colour theme properties class
 */
@SuppressWarnings("unused")
public class ColorThemes {

	/**
	 * Double-checked lazy creation; because instance is volatile, a thread that skips the lock
	 * sees a fully built object.
	 */
	public static ColorThemes			getInstance (){
	    // standard double knock singleton
	    if(instance == null){
	        synchronized(ColorThemes .class) {
	            if(instance == null){
	                instance = new ColorThemes ();
	            }
	        }
	    }
	    return instance;
	}
	private volatile static ColorThemes  instance;
	private ColorThemesProperties		 colorThemesProperties;
	/**
	 * Public and static; other classes read it directly, and each load replaces it wholesale.
	 */
	public  static ColorThemesData 		 colorThemesData;
	
	 
	public ColorThemes() {
		 super();
		
	      if (colorThemesData == null) colorThemesData	  = new ColorThemesData();
		
	      if (colorThemesProperties == null) {
	    	  colorThemesProperties = new ColorThemesProperties();
	    	  colorThemesData.colorThemesProperties = colorThemesProperties;
	      }
	      // initColorMap links the properties to the application's live colour map.
	      if (colorThemesProperties.getChartColorMap() == null) colorThemesProperties.initColorMap();
	 }
	
	
	private static String propertyXMLFileFullPath(String _themeName) {
		String path = AppProperties.themesDir + "/" +  _themeName  + ".xml";
		return path;
	}
	
	public Boolean checkThemeExists(String _themeName) {
		
		String themeFile = AppProperties.themesDir + "/" + _themeName + ".xml";
		File file = new File(themeFile);
		
		if (file.exists()) {
			return true;
		}else {
			return false;
		}
	}
	
    public void saveThemeToXMLPropFile(String _themeName) throws JAXBException
	{	  
        // An empty name writes nothing and leaves the stored theme unchanged.
        if("".equals(_themeName)) return;
        
        colorThemesData.setColorMap();
		
		JAXBContext jaxbContext = JAXBContext.newInstance(ColorThemesData.class);

		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		// output pretty printed
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

		jaxbMarshaller.marshal(colorThemesData, new File(propertyXMLFileFullPath(_themeName)));
		
		// Ensure saved file stored in current AppProperties
		AppProperties.getInstance().setColorTheme(_themeName);
		
	}
    
    public void loadThemeFromXMLPropFile(String _themeName) {
		try {
			
			File file = new File(propertyXMLFileFullPath(_themeName));
			
			if (file.exists()) {
				JAXBContext jaxbContext = JAXBContext.newInstance(ColorThemesData.class);

				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				
				// The whole data object is swapped for the one read from the file. A missing file
				// only prints a message and keeps the previous data.
				colorThemesData = (ColorThemesData) jaxbUnmarshaller.unmarshal(file);
				colorThemesProperties = colorThemesData.colorThemesProperties;
				
			}else {
				System.out.println("File [" + file.getAbsolutePath() + "] not found");
			}
			
		  } catch (JAXBException e) {
			e.printStackTrace();
		  }
	}
    
}
