/*
 * Visits a whole subtree with a NodeVisitor, keeping only the current node and a depth counter
 * instead of a call stack. The instance form simply runs the static walk with the visitor given to
 * the constructor.
 */
package app.html;

import org.jsoup.nodes.Node;

/**
 * Depth-first node traversor. Use to iterate through all nodes under and including the specified root node.
 * <p/>
 * This implementation does not use recursion, so a deep DOM does not risk blowing the stack.
 */
public class NodeTraversor {
    private NodeVisitor visitor;

    /**
     * Create a new traversor.
     *
     * @param visitor a class implementing the {@link NodeVisitor} interface, to be called when visiting each node.
     */
    public NodeTraversor(NodeVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Start a depth-first traverse of the root and all of its descendants.
     *
     * @param root the root node point to traverse.
     */
    public static void traverse(NodeVisitor visitor, Node root) {
        // Descend to the first child when there is one. Otherwise climb through parents that have
        // no next sibling, calling tail on each, and then move to the next sibling. For root A
        // with children B and C the calls are head A, head B, tail B, head C, tail C, tail A.
        Node node = root;
        int depth = 0;

        while (node != null) {
            visitor.head(node, depth);
            if (node.childNodeSize() > 0) {
                node = node.childNode(0);
                depth++;
            } else {
                // The depth > 0 test stops the climb at the root, so the walk never rises above
                // it.
                while (node.nextSibling() == null && depth > 0) {
                    visitor.tail(node, depth);
                    node = node.parentNode();
                    depth--;
                }
                visitor.tail(node, depth);
                // Ends once the root's own tail has fired. Without this check, a root that has a
                // next sibling would send the walk on into that sibling.
                if (node == root)
                    break;
                node = node.nextSibling();
            }


        }
    }
    public void traverse(Node root) {
        traverse(visitor, root);
    }
}
