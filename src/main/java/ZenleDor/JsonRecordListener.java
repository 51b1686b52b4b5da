package ZenleDor;

public interface JsonRecordListener extends ResponseListener {
}
