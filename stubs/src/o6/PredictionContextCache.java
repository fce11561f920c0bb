// Stand-in for ANTLR 4.7's PredictionContextCache (runtime names as MarkupParser uses them). The
// stand-in's prediction keeps no contexts, so the cache holds nothing.
package o6;

public class PredictionContextCache {
}
