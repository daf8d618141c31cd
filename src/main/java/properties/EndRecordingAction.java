package properties;

/**
 * For action to be taken at the end of recording. Possible actions
 * are to delete the recording, preserve the recording or prompt the
 * user for a decision.
 */
public enum EndRecordingAction {

	DELETE("Delete"),
	PRESERVE("Preserve"),
	PROMPT("Prompt");

	private final String code;

	private EndRecordingAction(String code) {
		this.code = code;
	}
    
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Returns null for an unknown or null code. The match is case-sensitive, so "delete" does not
	 * match.
	 */
	public static EndRecordingAction getByCode(String _code) {
		for(EndRecordingAction ert : EndRecordingAction.values())
			if (ert.code.equals(_code))
				return ert;
		return null;
	}
	
	@Override
	public String toString() {
		return this.code;
	}
}
