package ZenleDor;

import java.util.ArrayList;

class StringList extends ArrayList<String> {
}
