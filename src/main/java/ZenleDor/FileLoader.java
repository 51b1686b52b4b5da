package ZenleDor;

/**
 * FileStore under the name MarketoSendData uses.
 */
public class FileLoader extends FileStore {
}
