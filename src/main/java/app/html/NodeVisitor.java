/*
 * Implementations are given every node of the traversed subtree, not only elements, so they must
 * check node types themselves. ElementCollector does all its work in head and leaves tail empty.
 */
package app.html;

import org.jsoup.nodes.Node;

public interface NodeVisitor {

    /**
     * Callback for when a node is first visited.
     *
     * @param node  the node being visited.
     * @param depth the depth of the node, relative to the root node. E.g., the root node has depth 0, and a child node
     *              of that will have depth 1.
     */
     public void head(Node node, int depth);

    /**
     * Callback for when a node is last visited, after all of its descendants have been visited.
     *
     * @param node  the node being visited.
     * @param depth the depth of the node, relative to the root node. E.g., the root node has depth 0, and a child node
     *              of that will have depth 1.
     */
    public void tail(Node node, int depth);
}
