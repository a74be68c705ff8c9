/*
 * Holds the string names of command kinds: creating, updating and deleting entities and entity
 * users, a plain create, and a create rollback. Only the rollback name uses a hyphen; the others
 * use underscores.
 */
package us.valvaria.mts.messages.model.commands;

public class CMDDescription {
	
	public final static String CREATE="create";
	
	public final static String CREATE_ENTITIES="create_entities";
	
	public final static String CREATE_ENTITY_USERS="create_entity_users";
	
	public final static String UPDATE_ENTITIES="update_entities";
	
	public final static String UPDATE_ENTITY_USERS="update_entity_users";
	
	public final static String DELETE_ENTITIES="delete_entities";
	
	public final static String DELETE_ENTITY_USERS="delete_entity_users";
	
	public final static String CREATE_ROLLBACK="create-rollback";

}
