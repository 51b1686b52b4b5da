package ZenleDor;

public interface RecordProcessor extends ResponseListener {
}
