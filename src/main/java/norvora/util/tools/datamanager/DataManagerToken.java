package norvora.util.tools.datamanager;

/**
 * The tokens of the SQL templates in the mappings bundles; each is the
 * placeholder that its value replaces.
 */
interface DataManagerToken {

  /** The table. */
  String kTokenTableName = "%TableName%";

  /** The table that a foreign key refers to. */
  String kOtherTableName = "%OtherTableName%";

  /** The columns of a foreign key. */
  String kLocalFieldList = "%LocalFieldList%";

  /** The columns that a foreign key refers to. */
  String kRemoteFieldList = "%RemoteFieldList%";

  /** The name of a constraint. */
  String kConstraintName = "%ConstraintName%";

  /** The name of an index. */
  String kIndexName = "%IndexName%";

  /** The columns of a key, constraint or index. */
  String kFieldList = "%FieldList%";

  /** The name of the index of a primary key. */
  String kPrimaryKeyName = "%PrimaryKeyName%";
}
