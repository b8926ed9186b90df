package unnamed;

/**
 * Doubly linked node tying a Cell to its cost, its score and their total.
 */
public class ListNode {
    public ListNode next = null;
    public ListNode prev = null;
    public Cell owner;
    public int cost = 0;
    public int score = 0;
    public int total = 0;
}
