/*
 * Collects every element in a subtree that an Evaluator accepts by running a non-recursive
 * NodeTraversor with a collecting visitor. Matches are added when each node is entered, so the
 * result is in document order with parents before their children. The root itself is tested as
 * well.
 */
package app.html;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Selects the elements below (and including) a root element that match an evaluator.
 */
public class ElementSelector {


    /**
     * Find elements matching selector.
     *
     * @param root      the root element to descend into
     * @return matching elements, empty if none
     */
    public static ElementList select(Evaluator eval, Element root) {
        final ElementList elements = new ElementList();
        // The collector and the returned list are the same ElementList, so the matches added
        // during the walk are exactly what the caller receives.
        final NodeTraversor traversor = new NodeTraversor(new ElementCollector(root, elements, eval));
        traversor.traverse(root);
        return elements;
    }

    private static class ElementCollector implements NodeVisitor {
        private final ElementList collected;
        private final Element root;
        private final Evaluator evaluator;

        ElementCollector(Element root, ElementList collected, Evaluator evaluator) {
            this.root = root;
            this.collected = collected;
            this.evaluator = evaluator;
        }

        @Override
        public void head(Node node, int depth) {
            // Text, comment and other non-element nodes are skipped. Only elements reach the
            // evaluator, always together with the search root.
            if (node instanceof Element) {
                Element el = (Element) node;
                if (evaluator.matches(root, el))
                    collected.add(el);
            }
        }

        /**
         * Nothing happens on leaving a node, because all matching is done on entry.
         */
        @Override
        public void tail(Node node, int depth) {
            // void
        }
    }
}
