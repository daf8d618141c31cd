package application;

/**
 * Save and export of the region selected on the timeline, called from the main menu.
 */
public interface TimelineMenuInterface {
	public void saveTimelineRangeAction();
	public void exportTimelineRangeAction();
}
