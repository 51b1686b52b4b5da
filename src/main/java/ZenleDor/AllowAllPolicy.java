/*
 * A policy that grants every privilege: getPrivilege answers YES for any type, setPrivilege
 * ignores what it is given, and clone hands back the same object.
 */
package ZenleDor;

final class AllowAllPolicy extends PrivilegeDescriptor {

	
	
	/**
	 * Constructors
	 */
	
	
	public AllowAllPolicy(String policyName) {
		super(policyName);
	}
	
	
	
	/**
	 * Public Methods
	 */
	

	@Override
	public void setPrivilege(PrivilegeType privilegeType, YesNo grant) {}

	
	
	@Override
	public YesNo getPrivilege(PrivilegeType privilege) {
		return YesNo.YES;
	}

	
	
	@Override
	public Object clone()	{
		return this;
	}
	
	
	
}
