/*
 * Names a JDBC driver class and makes new instances of itself as its dialect; the constructor and
 * getName use the same class name string.
 */
package ZenleDor;

class RedshiftDriver extends BaseDriver {

	
	
	
	/**
	 * Constructors
	 */
	
	public RedshiftDriver() {
		super.setDriverName("cdata.jdbc.redshift.RedshiftDriver");
	}

	
	
	
	/**
	 * Public Methods
	 */
	
	
	@Override
	public String getName() {
		return "cdata.jdbc.redshift.RedshiftDriver";
	}
	
	
	
	@Override
	protected GenericJdbcDialect newInstance() {
		// Each call returns a fresh driver rather than this one.
		return new RedshiftDriver();
	}
	
	

	
}
