/*
 * A TextBuffer subclass with no members, behaving exactly as TextBuffer does.
 */
package ZenleDor;

class PathBuffer extends TextBuffer {
}
