package r1;

/**
 * An entry of an alphabet list. AlphabetAdapter stores these but reads none of their members.
 */
public class AlphabetEntry {
}
