/*
 * Abstract predicate that decides whether an element matches, given the search root. TagEvaluator
 * ignores the root and compares tag names without regard to case.
 */
package app.html;

import org.jsoup.nodes.Element;

public abstract class Evaluator {

    protected Evaluator() {
    }

    public abstract boolean matches(Element root, Element element);

    /**
     * Evaluator for tag name (case insensitive)
     */
    public static final class TagEvaluator extends Evaluator {
        private String tagName;

        public TagEvaluator(String tagName) {
            this.tagName = tagName;
        }

        @Override
        public boolean matches(Element root, Element element) {
            // An evaluator built with "DIV" matches a div element, because the comparison ignores
            // case.
            return element.tagName().equalsIgnoreCase(tagName);
        }

        @Override
        public String toString() {
            return String.format("%s", tagName);
        }
    }
}
