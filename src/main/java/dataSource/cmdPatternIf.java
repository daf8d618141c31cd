/*
 * Each command returns its reply as text; only cmdPatternDump returns an array of strings.
 */
package dataSource;

/**
 * Pattern commands of a source.
 */
public interface cmdPatternIf {
	String cmdPatternAdd(String name, String pat);
	String cmdPatternDelete(String name, String pat);
	String cmdPatternClear(String name);
	String[] cmdPatternDump(String name);
	String cmdRunPattern(String opt);
	String cmdGetRunPattern();
}
