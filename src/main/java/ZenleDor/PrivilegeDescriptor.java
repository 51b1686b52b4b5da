/*
 * Base for objects that carry a name and a YesNo value per privilege type, with subclasses
 * deciding how values are stored and copied. A private static table maps privilege types to SQL
 * privilege keywords.
 */
package ZenleDor;

import java.util.HashMap;

/**
 * Named holder of MySQL privilege values.
 */
abstract class PrivilegeDescriptor {
  /**
   * Set once by the constructor; subclasses cannot change it.
   */
  private final String name;

  protected PrivilegeDescriptor(final String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Subclasses store the value for one privilege type, and getPrivilege reads it back.
   */
  public abstract void setPrivilege(PrivilegeType privilege, YesNo value);

  public abstract YesNo getPrivilege(PrivilegeType privilege);

  /**
   * Redeclared abstract and public, so every concrete subclass must supply its own public copy;
   * callers cast the returned Object.
   */
  @Override
  public abstract Object clone();

  /**
   * Filled with 30 entries once, when the class loads. Keywords are not always derived from the
   * constant name: Grant_priv maps to GRANT OPTION, Create_tmp_table_priv to CREATE TEMPORARY
   * TABLES and Proxies_priv to PROXY. A type absent from the map gives null from get.
   */
  private static final HashMap<PrivilegeType, String> PRIVILEGE_NAMES = new HashMap<PrivilegeType, String>();
  static {
    PRIVILEGE_NAMES.put(PrivilegeType.All_priv,               "ALL");
    PRIVILEGE_NAMES.put(PrivilegeType.Alter_priv,             "ALTER");
    PRIVILEGE_NAMES.put(PrivilegeType.Alter_routine_priv,     "ALTER ROUTINE");
    PRIVILEGE_NAMES.put(PrivilegeType.Create_priv,            "CREATE");
    PRIVILEGE_NAMES.put(PrivilegeType.Create_routine_priv,    "CREATE ROUTINE");
    PRIVILEGE_NAMES.put(PrivilegeType.Create_tablespace_priv, "CREATE TABLESPACE");
    PRIVILEGE_NAMES.put(PrivilegeType.Create_tmp_table_priv,  "CREATE TEMPORARY TABLES");
    PRIVILEGE_NAMES.put(PrivilegeType.Create_user_priv,       "CREATE USER");
    PRIVILEGE_NAMES.put(PrivilegeType.Create_view_priv,       "CREATE VIEW");
    PRIVILEGE_NAMES.put(PrivilegeType.Delete_priv,            "DELETE");
    PRIVILEGE_NAMES.put(PrivilegeType.Drop_priv,              "DROP");
    PRIVILEGE_NAMES.put(PrivilegeType.Event_priv,             "EVENT");
    PRIVILEGE_NAMES.put(PrivilegeType.Execute_priv,           "EXECUTE");
    PRIVILEGE_NAMES.put(PrivilegeType.File_priv,              "FILE");
    PRIVILEGE_NAMES.put(PrivilegeType.Grant_priv,             "GRANT OPTION");
    PRIVILEGE_NAMES.put(PrivilegeType.Index_priv,             "INDEX");
    PRIVILEGE_NAMES.put(PrivilegeType.Insert_priv,            "INSERT");
    PRIVILEGE_NAMES.put(PrivilegeType.Lock_tables_priv,       "LOCK TABLES");
    PRIVILEGE_NAMES.put(PrivilegeType.Proxies_priv,           "PROXY");
    PRIVILEGE_NAMES.put(PrivilegeType.References_priv,        "REFERENCES");
    PRIVILEGE_NAMES.put(PrivilegeType.Reload_priv,            "RELOAD");
    PRIVILEGE_NAMES.put(PrivilegeType.Repl_client_priv,       "REPLICATION CLIENT");
    PRIVILEGE_NAMES.put(PrivilegeType.Repl_slave_priv,        "REPLICATION SLAVE");
    PRIVILEGE_NAMES.put(PrivilegeType.Select_priv,            "SELECT");
    PRIVILEGE_NAMES.put(PrivilegeType.Show_db_priv,           "SHOW DATABASES");
    PRIVILEGE_NAMES.put(PrivilegeType.Show_view_priv,         "SHOW VIEW");
    PRIVILEGE_NAMES.put(PrivilegeType.Shutdown_priv,          "SHUTDOWN");
    PRIVILEGE_NAMES.put(PrivilegeType.Super_priv,             "SUPER");
    PRIVILEGE_NAMES.put(PrivilegeType.Trigger_priv,           "TRIGGER");
    PRIVILEGE_NAMES.put(PrivilegeType.Update_priv,            "UPDATE");
  }
}
