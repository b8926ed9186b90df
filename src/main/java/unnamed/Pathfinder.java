package unnamed;

import java.util.Vector;

/** Computes shortest paths with a Dijkstra/A*-hybrid search. */
public class Pathfinder
{
    /** Pending move requests waiting for processing. */
    private Vector pending;
    /** Completed move requests awaiting collection. */
    private Vector completed;
    /** Current move request being evaluated. */
    private MoveRequest current;

    private TileMap board;

    /** Open list entries. */
    public Vector open;

    /** Closed list entries. */
    public Vector closed;

    /** Scratch buffer of successor nodes. */
    public Vector successors;
    /** State of the current search. */
    public int state;

    /** Number of expansions performed in the current search. */
    public int steps;

    /** Start node of the current search. */
    private ListNode startNode;

    /** Goal node placeholder. */
    private ListNode goalNode;

    /** Cursor for iterating over a reconstructed path. */
    private ListNode cursorNode;

    /** Limit value supplied at construction. */
    private int pathLimit;

    private int openCount;
    private int turnCount;

    private int flaggedCount;

    private int unflaggedCount;
    private boolean aborted;

    /** Creates a pathfinder that operates on the supplied map. */
    public Pathfinder(TileMap board, int pathLimit)
    {
        this.board  =board;
        openCount  =turnCount  =0;
        // The exact and non-exact counters are adjusted as nodes enter and leave the open list.
        flaggedCount  =2;
        state  =unflaggedCount  =0;
        this.pathLimit  =pathLimit;
        cursorNode  =null;
        aborted  =false;
        open  =new Vector();
        closed  =new Vector();
        successors  =new Vector();
        pending  =new Vector();
        completed  =new Vector();
        current  =null;
    }

    /** Prepares the internal search state for {@code origin} and {@code goal}. */
    private void startSearch(Cell origin, Cell goal)
    {
        aborted  =false;
        // Each search allocates fresh start and goal nodes. If memory is low, the search ends in
        // state 4, and update clears the lists and retries the same request.
        startNode  =newNode();
        goalNode  =newNode();

        if ((startNode == null) || (goalNode == null))
        {
            state  =4;
            return;
        }

        startNode.owner  =origin;
        goalNode.owner  =goal;
        state  =1;
        startNode.cost  =0;
        // The squared distance is the heuristic and total is the sort key. Example: origin (2,3)
        // and goal (5,7) give score 9+16=25 and total 0+25=25.
        startNode.score  =startNode.owner.distanceSquared(goalNode.owner);
        startNode.total  =startNode.cost + startNode.score;
        startNode.next  =null;
        open.addElement(startNode);
        openCount+=1;
        steps  =0;
    }

    /** Performs a single expansion step. */
    private int step()
    {
        // States: 1 searching, 2 path found, 3 no path or aborted, 4 out of memory. Any other
        // value returns -1.
        if ((state <= 0) || (state >= 5))
            return-1;

        if ((state == 2) || (state == 3))
            return state;

        // An abort is noticed here, on the next expansion, not in cancel.
        if (open.isEmpty() || aborted)
        {
            state  =3;
            return state;
        }

        steps  =steps  + 1;

        // The open list is kept sorted by ascending total, so the first element is the cheapest
        // node.
        ListNode currentNode  =(ListNode)open.firstElement();
        open.removeElement(currentNode);
        openCount-=1;

        if (currentNode.owner.exact)
            flaggedCount-=1;
        else
            unflaggedCount-=1;

        // For non-exact cells this succeeds anywhere in the goal's 2x2 block.
        if (currentNode.owner.matches(goalNode.owner))
        {
            // The goal node takes the place of the matched node, so the path ends at the requested
            // goal cell. Following next links walks back to the start.
            goalNode.next  =currentNode.next;

            if (currentNode != startNode)
            {
                ListNode previousNode  =goalNode;

                ListNode nextNode  =goalNode.next;

                // Sets prev links from the start toward the goal so nextStep can walk forward. The
                // loop stops once startNode has been linked.
                do
                {
                    nextNode.prev  =previousNode;
                    previousNode  =nextNode;
                    nextNode  =nextNode.next;
                } while (previousNode != startNode);
            }

            state  =2;
            return state;
        }

        successors.removeAllElements();
        // The parent cell is passed so the neighbour we came from is not offered again.
        currentNode.owner.expandAll(this, currentNode.next != null ? currentNode.next.owner  :null, board);

        for (int i  =successors.size() - 1; i >= 0; i-=1)
        {
            ListNode node  =(ListNode)successors.elementAt(i);

            // Odd direction numbers are diagonals, matching Cell.tryDirection.
            boolean diagonal  =board.directionOf(currentNode.owner.col, currentNode.owner.row, node.owner
                    .col, node.owner.row)
                    % 2 == 1;

            int tentative  =currentNode.cost + board.placementCost(node.owner.col, node.owner.row, node.owner.exact, diagonal);
            ListNode existing  =null;
            int j;

            for (j  =open.size() - 1; j >= 0; j-=1)
            {
                existing  =(ListNode)open.elementAt(j);
                if (existing.owner.sameCell(node.owner))
                    break;
            }

            // A cell already open at the same or lower cost is not improved, so the candidate is
            // dropped.
            if ((j != -1) && (existing.cost <= tentative))
                continue;

            ListNode closedExisting  =null;
            int k;

            for (k  =closed.size() - 1; k >= 0; k-=1)
            {
                closedExisting  =(ListNode)closed.elementAt(k);
                if (closedExisting.owner.sameCell(node.owner))
                    break;
            }

            // The same rule applies to closed cells. A cheaper route below reopens the cell by
            // removing the closed entry.
            if ((k != -1) && (closedExisting.cost <= tentative))
                continue;

            // next is the parent link used when the path is rebuilt.
            node.next  =currentNode;
            node.cost  =tentative;
            node.score  =node.owner.distanceSquared(goalNode.owner);
            node.total  =node.cost + node.score;

            if (k != -1)
                closed.removeElement(closedExisting);

            if (j != -1)
            {
                open.removeElement(existing);
                openCount-=1;
                if (node.owner.exact)
                    flaggedCount-=1;
                else
                {
                    unflaggedCount-=1;
                    sortOpen(open);
                }
            }

            open.addElement(node);
            openCount = openCount + 1;
            if (node.owner.exact)
                flaggedCount+=1;
            else
                unflaggedCount+=1;

            // The list is re-sorted after every insertion to keep the first element the minimum.
            sortOpen(open);

            closedExisting  =null;
            existing  =null;
        }

        successors.removeAllElements();
        // The node is closed only after its successors are handled.
        closed.addElement(currentNode);

        return state;
    }

    /** Adds a successor candidate to the internal scratch list. */
    public boolean addSuccessor(Cell cell)
    {
        // Returns false only when memory is low. A duplicate cell (same position and exact flag)
        // is ignored but still reports true.
        ListNode node  =newNode();

        if (node != null)
        {
            for (int i  =successors.size() - 1; i >= 0; i-=1)
            {
                ListNode other  =(ListNode)successors.elementAt(i);

                if (other.owner.sameCell(cell))
                    return true;
            }

            node.owner  =cell;
            successors.addElement(node);
            return true;
        }

        return false;
    }

    /** Creates a new list node if sufficient memory remains. */
    private ListNode newNode()
    {
        // Keeps about 2000 bytes free. A null result means the caller must give up the step or
        // search.
        if (Runtime.getRuntime().freeMemory() > 2000L)
        {
            return new ListNode();
        }
        else
        {
            return null;
        }
    }

    /** Starts iterating over the current search result. */
    public Cell beginPath()
    {
        cursorNode  =startNode;

        if (startNode != null)
            return startNode.owner;
        else
            return null;
    }

    /** Returns the next cell on the previously generated path. */
    public Cell nextStep()
    {
        // Walks the prev links set when the goal was reached. The caller receives the cells after
        // the start up to the goal, but not the start itself.
        if ((cursorNode == null) || (cursorNode.prev == null))
        {
            return null;
        }
        else
        {

            ListNode node  =cursorNode.prev;

            cursorNode  =cursorNode.prev;
            return node.owner;
        }
    }

    /** Clears the open/closed lists at the end of a search. */
    public void clearSearch()
    {
        open.removeAllElements();
        closed.removeAllElements();
        successors.removeAllElements();
        openCount  =0;
        // Frees discarded nodes so later newNode checks see the memory. state is left as it is, so
        // the next update restarts with startSearch.
        System.gc();
    }

    /** Advances the pathfinding state machine. */
    public void update()
    {
        // Requests are served one at a time in FIFO order.
        if ((current == null) && (pending.size() > 0))
        {
            current  =(MoveRequest)pending.firstElement();
            pending.removeElement(current);
            aborted  =false;
        }

        if (current != null)
        {
            // The first call for a request only initialises the search. Expansion begins on the
            // following call, one node per call.
            if (state != 1)
            {
                startSearch(current.from, current.to);
            }
            else if (board != null)
            {
                try
                {
                    // An exception leaves state unchanged, so the search carries on at the next
                    // call.
                    step();
                }
                catch (Exception e)
                {
                    // failures in a single step are ignored
                }
            }

            // A cancelled request is dropped without being put in completed, and its search with it.
            if (aborted)
            {
                current  =null;
                clearSearch();
                return;
            }

            if (state == 2)
            {
                // beginPath returns the start cell, which is not stored in path.
                beginPath();
                current.kind  =0;
                current.path  =new Vector();

                while (true)
                {
                    Cell step  =nextStep();

                    if (step == null)
                    {
                        break;
                    }

                    current.path.addElement(step);
                }

                completed.addElement(current);
                current  =null;
                clearSearch();
            }
            else if (state != 1)
            {

                // A failed search completes with kind 1. Running out of memory keeps current, so
                // it is searched again after clearSearch.
                if (state != 4)
                {

                    if (current != null)
                    {
                        current.kind  =1;
                        completed.addElement(current);
                        current  =null;
                        clearSearch();
                    }

                }
                else
                {
                    clearSearch();
                }
            }
        }
    }

    /** Enqueues a move request, replacing any previously scheduled request. */
    public void enqueue(MoveRequest request)
    {
        // Walks backwards so removing entries does not skip unvisited indices. Owners are compared
        // by identity.
        int i  =completed.size() - 1;
        do
        {
            if (i < 0)
                break;
            MoveRequest previous  =(MoveRequest)completed.elementAt(i);

            if (previous.owner == request.owner)
                completed.removeElement(previous);
            i-=1;
        }
        while (true);
        // Drops the owner's pending requests and aborts its active search, so only the newest
        // request per owner remains.
        cancel(request.owner);
        pending.addElement(request);
    }

    /**
     * Removes any pending or active work associated with {@code owner}.
     */
    public void cancel(Object owner)
    {
        for (int i  =pending.size() - 1; i >= 0; i-=1)
        {
            MoveRequest req  =(MoveRequest)pending.elementAt(i);

            if (req.owner == owner)
                pending.removeElement(req);
        }

        // Setting the flag does not stop work at once. The next step sees it and ends the search.
        if ((current != null) && (current.owner == owner))
            aborted  =true;
    }

    /** Removes and returns the completed request for {@code owner}. */
    public MoveRequest takeCompleted(Object owner)
    {
        for (int i  =completed.size() - 1; i >= 0; i-=1)
        {

            MoveRequest done;
            try
            {
                done  =(MoveRequest)completed.elementAt(i);
            }
            catch (Exception e)
            {
                return null;
            }

            // Matching here uses equals(), while enqueue and cancel use ==.
            if (done.owner.equals(owner))
            {
                completed.removeElement(done);
                return done;
            }
        }

        return null;
    }

    /** Releases any buffers held by the pathfinder. */
    public void dispose()
    {
        clearSearch();
        // After this, no further search or clearSearch call may be made, since the lists are gone.
        open  =null;
        closed  =null;
        successors  =null;
        pending.removeAllElements();
        completed.removeAllElements();
    }

    /** Classic quick-sort implementation sorting nodes by their {@code total} value. */
    private void quickSort(ListNode[] nodes, int lo, int hi)
    {
        int low  =lo;
        int high  =hi;

        if (low >= high)
            return;

        // Bounds are inclusive. Two elements are ordered directly without partitioning.
        if (low == high - 1)
        {

            if (nodes[low].total > nodes[high].total)
            {

                ListNode temp  =nodes[low];
                nodes[low]  =nodes[high];
                nodes[high]  =temp;
            }

            return;
        }

        // The middle element is the pivot and is parked at the end during partitioning.
        ListNode pivot  =nodes[(low + high) / 2];
        nodes[(low + high) / 2]  =nodes[high];
        nodes[high]  =pivot;

        while (low < high)
        {
            while (nodes[low].total <= pivot.total)
            {
                if (low < high)
                    low++;
                else
                    break;
            }

            while (pivot.total <= nodes[high].total)
            {
                if (low < high)
                    high-=1;
                else
                    break;
            }

            if (low < high)
            {

                ListNode temp  =nodes[low];
                nodes[low]  =nodes[high];
                nodes[high]  =temp;
            }

        }

        // Puts the pivot into its final slot and then sorts each side. Equal totals may be
        // reordered.
        nodes[hi]  =nodes[high];
        nodes[high]  =pivot;
        quickSort(nodes, lo, low - 1);
        quickSort(nodes, high + 1, hi);
    }

    /** Sorts the supplied open list in-place using {@link #quickSort}. */
    private void sortOpen(Vector list)
    {
        // Vector has no sort, so the elements are copied out, sorted and re-added in order.
        ListNode[] buffer  =new ListNode[list.size()];
        list.copyInto(buffer);
        quickSort(buffer, 0, buffer.length - 1);
        list.removeAllElements();

        for (int i  =0; i < buffer.length; i = i + 1)
            list.addElement(buffer[i]);

        buffer  =null;
    }
}
