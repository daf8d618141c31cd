package solteLor;

import ElraVio.ChartColorMap;

import belbeVel.ChLine;

import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

import properties.AppProperties;

/**
 * This class stores the colour theme properties
 */
public class ColorThemesProperties {
   
    /**
     * Excluded from JAXB output, so the colours are reached only through the colorMap getter and
     * setter pair.
     */
    @XmlTransient // So this is not written to the XML file at setup
    public ChartColorMap chartColorMap = new ChartColorMap();
  
    public Map<String, ChLine> getColorMap(){
    	return chartColorMap.getColorMap();
    }
    
	public void setColorMap(Map<String,ChLine> colorMap) {
		chartColorMap.setColorMap(colorMap);
	}
	
	public void initColorMap() {
		// Shares the AppProperties map object rather than copying it, so edits in either place
		// show in both.
		chartColorMap = AppProperties.getInstance().getColorMap();
	}
	
	public ChartColorMap getChartColorMap() {
		return chartColorMap;
	}
	
}
