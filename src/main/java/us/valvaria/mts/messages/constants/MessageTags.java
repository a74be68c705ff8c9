package us.valvaria.mts.messages.constants;

/**
 * Contains all tags that can travel in message contexts.
 */
public final class MessageTags {
	
	/**
	 * The tag containing the entity uuid of the entity being created.
	 */
	public final static String TENANT_ENTITY_ID = "TENANT_ENTITY_ID";
	
	/**
	 * The tag containing the short_name of the entity being created.
	 */
	public final static String TENANT_NAME = "TENANT_NAME";
	
	/**
	 * The tag containing the business id of the entity being created.
	 */
	public final static String BUSINESS_ID = "BUSINESS_ID";
	
	/**
	 * Unlike the tags above, these two carry no documented meaning here.
	 */
	public final static String TENANT_ID = "TENANT_ID";
	
	public final static String ENTITY_ID = "ENTITY_ID";

}
