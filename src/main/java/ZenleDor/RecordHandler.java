package ZenleDor;

public interface RecordHandler extends ResponseListener {
}
