package unnamed;

/**
 * Doubly linked node tying a Cell to its cost, score and hop count.
 */
public class ListNode {
    public ListNode next = null;
    public ListNode prev = null;
    public Cell owner;
    public int cost = 0;
    public int score = 0;
    public int hops = 0;
}
