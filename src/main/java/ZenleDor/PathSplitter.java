package ZenleDor;

class PathSplitter {
	static void split(String path, TextBuffer folder, TextBuffer file, boolean atFirst) {
		PathUtils.split(path, folder, file, atFirst);
	}
}
