package ZenleDor;

import java.util.Hashtable;

class MetadataCache extends MetadataSource {
   private Hashtable<String, TableInfo[]> tableCache;
   private Hashtable<String, ColumnInfo[]> columnCache;
   private MetadataProvider delegate = null;
   private Object lock = new Object();

   public MetadataCache(MetadataProvider delegate, ProviderSettings settings) {
      super(settings);
      this.delegate = delegate;
      this.tableCache = new Hashtable<>();
      this.columnCache = new Hashtable<>();
   }

   @Override
   public void open() throws Exception {
      if (this.delegate instanceof MetadataSource) {
         ((MetadataSource)this.delegate).open();
      }
   }

   @Override
   public void refresh() throws Exception {
      synchronized (this.lock) {
         this.columnCache.clear();
         this.tableCache.clear();
         if (this.delegate instanceof MetadataSource) {
            ((MetadataSource)this.delegate).refresh();
         }

      }
   }

   @Override
   public void register(String catalog, String schema, String table, String value1, String value2) throws Exception {
      if (this.delegate instanceof MetadataSource) {
         ((MetadataSource)this.delegate).register(catalog, schema, table, value1, value2);
      }

   }

   @Override
   public void close() throws Exception {
      if (this.delegate instanceof MetadataSource) {
         ((MetadataSource)this.delegate).close();
      }

   }

   @Override
   public CatalogInfo[] getCatalogs() throws Exception {
      return this.delegate.getCatalogs();
   }

   @Override
   public SchemaInfo[] getSchemas(String catalog) throws Exception {
      return this.delegate.getSchemas(catalog);
   }

   @Override
   public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
      synchronized (this.lock) {
         TableInfo[] tables = this.lookupTables(catalog, schema, table, types);
         if (tables == null) {
            tables = this.delegate.getTables(catalog, schema, table, types);
            this.storeTables(catalog, schema, table, types, tables);
         }

         return tables;
      }
   }

   @Override
   public ProcedureInfo[] getProcedures(String catalog, String schema, String table) throws Exception {
      return this.delegate.getProcedures(catalog, schema, table);
   }

   @Override
   public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
      synchronized (this.lock) {
         ColumnInfo[] columns = this.lookupColumns(catalog, schema, table);
         if (columns == null || columns.length == 0) {
            columns = this.delegate.getColumns(catalog, schema, table);
            this.storeColumns(catalog, schema, table, columns);
         }

         return columns;
      }
   }

   @Override
   public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
      return this.delegate.getIndexes(catalog, schema, table);
   }

   @Override
   public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table) throws Exception {
      return this.delegate.getForeignKeys(catalog, schema, table);
   }

   @Override
   public void setCatalogs(CatalogInfo[] catalogs) throws Exception {
      this.delegate.setCatalogs(catalogs);
   }

   @Override
   public void setSchemas(String catalog, SchemaInfo[] schemas) throws Exception {
      this.delegate.setSchemas(catalog, schemas);
   }

   @Override
   public void setTables(String catalog, String schema, String table, String[] types, TableInfo[] tables) throws Exception {
      this.delegate.setTables(catalog, schema, table, types, tables);
   }

   @Override
   public void setProcedures(String catalog, String schema, String table, ProcedureInfo[] procedures) throws Exception {
      this.delegate.setProcedures(catalog, schema, table, procedures);
   }

   @Override
   public void setColumns(String catalog, String schema, String table, ColumnInfo[] columns) throws Exception {
      this.delegate.setColumns(catalog, schema, table, columns);
   }

   @Override
   public void setIndexes(String catalog, String schema, String table, IndexInfo[] indexes) throws Exception {
      this.delegate.setIndexes(catalog, schema, table, indexes);
   }

   @Override
   public void setForeignKeys(String catalog, String schema, String table, ForeignKeyInfo[] foreignKeys) throws Exception {
      this.delegate.setForeignKeys(catalog, schema, table, foreignKeys);
   }

   @Override
   public Object getObject(String catalog, String schema, String table, String name) throws Exception {
      return this.delegate instanceof MetadataSource ? ((MetadataSource)this.delegate).getObject(catalog, schema, table, name) : null;
   }

   @Override
   public Object getExtendedObject(String catalog, String schema, String table, String name) throws Exception {
      return this.delegate instanceof ExtendedMetadataProvider ? ((ExtendedMetadataProvider)this.delegate).getExtendedObject(catalog, schema, table, name) : null;
   }

   @Override
   public long getLastModified() {
      if (this.delegate instanceof MetadataSource) {
         return ((MetadataSource)this.delegate).getLastModified();
      }

      return 0L;
   }

   private void storeTables(String catalog, String schema, String table, String[] types, TableInfo[] tables) {
      synchronized (this.lock) {
         if (tables != null) {
            String key = MetadataKeys.tableKey(catalog, schema, table);
            // the table types are part of the key, so each type filter is cached on its own
            if (types != null && types.length > 0) {
               key = key + StringUtils.join("\u0000", types);
            }

            this.tableCache.put(key, tables);
         }

      }
   }

   private void storeColumns(String catalog, String schema, String table, ColumnInfo[] columns) throws Exception {
      synchronized (this.lock) {
         if (columns != null) {
            String key = MetadataKeys.tableKey(catalog, schema, table);
            this.columnCache.put(key, columns);
         }

      }
   }

   private TableInfo[] lookupTables(String catalog, String schema, String table, String[] types) {
      String key = MetadataKeys.tableKey(catalog, schema, table);
      if (types != null && types.length > 0) {
         key = key + StringUtils.join("\u0000", types);
      }

      return this.tableCache.containsKey(key) ? this.tableCache.get(key) : null;
   }

   private ColumnInfo[] lookupColumns(String catalog, String schema, String table) {
      String key = MetadataKeys.tableKey(catalog, schema, table);
      return this.columnCache.containsKey(key) ? this.columnCache.get(key) : null;
   }
}
