/*
 * Measures the frame rate by starting a JavaFX AnimationTimer that, on each pulse, turns the time
 * since the previous pulse into frames per second and publishes it through the shared static fps
 * property.
 */
package src.com.quarch.utils;

import javafx.animation.AnimationTimer;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class FrameRateMeter {
	
	private static long frameTime = 0; 
	
	public static DoubleProperty fps = new SimpleDoubleProperty(0.0);
	
	public static void startFrameRateMeter() {
		// Seeding with the current time keeps the first interval from being measured against zero.
		frameTime = System.nanoTime();
		final AnimationTimer frameRateMeter = new AnimationTimer() {
		    @Override
		    public void handle(long now) {
		    	long oldFrameTime = frameTime;
		        frameTime = now;
		        long elapsedNanos = now - oldFrameTime;
		        long elapsedNanosPerFrame = elapsedNanos;

		        // For example, 16,666,667 ns between pulses gives about 60.0.
		        double frameRate = 1_000_000_000.0 / elapsedNanosPerFrame;
		        
		        fps.set(frameRate);
		    }
		};
		
		frameRateMeter.start();
	}	
}
