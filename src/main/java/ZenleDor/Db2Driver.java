/*
 * Generic JDBC dialect fixed to one driver class name, which the constructor, the getter and copy
 * all use.
 */
package ZenleDor;

class Db2Driver extends GenericJdbcDialect {
	
	@Override
	public String getDriverClass(){
		return "cdata.jdbc.db2.DB2Driver";
	}
	public Db2Driver(){
		super.setDriverClass("cdata.jdbc.db2.DB2Driver");
	}
	@Override
	protected SqlDialect copy(){
		return new Db2Driver();
	}
}
