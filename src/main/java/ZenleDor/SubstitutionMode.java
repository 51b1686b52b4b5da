package ZenleDor;

/**
 * Which functions FunctionSubstitutionRule substitutes: FUNCTION (POSITION to LOCATE) or CORE
 * (COALESCE to CASE).
 */
public enum SubstitutionMode {
	FUNCTION, CORE
}
