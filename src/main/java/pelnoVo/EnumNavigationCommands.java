/*
 * Commands queued in a NavigationCommandsList to control navigation updates and scrolling.
 */
package pelnoVo;

public enum EnumNavigationCommands {
	SuspendNavigationWindowUpdate,NavigationWindowUpdate,
	NavigationDataScroll,
	ForceDataWindowLiveMode
}
