package ZenleDor;

/**
 * A child that holds one value per position (see RepeatNode).
 */
public interface RepeatChildNode extends ChildNode {
}
