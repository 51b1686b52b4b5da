package ZenleDor;

interface ErrorListener {
	void onError(int code, String message);
}
