/*
 * Doubly linked list whose add and insert methods return the new Node, so callers can later insert
 * next to that node or remove it in constant time. head and tail are the only entry points, and
 * each Node's prev and next point to its neighbours, with null at the two ends. Every method that
 * takes a Node expects the node to belong to this list.
 */
package ZenleDor;

import java.util.Vector;

class LinkedDeque
{
    private Node head;
    private Node tail;
    
    public LinkedDeque() {
        this.head = null;
        this.tail = null;
    }
    
    public Node getHead() {
        return this.head;
    }
    
    public Node getTail() {
        return this.tail;
    }
    
    /**
     * An empty list has both head and tail null, and every method sets or clears the two together.
     */
    public boolean isEmpty() {
        return this.head == null;
    }
    
    public Node add(final Object element) {
        // In an empty list, the single new node becomes both head and tail.
        if (this.tail == null) {
            this.head = new Node(element);
            this.tail = this.head;
            return this.head;
        }
        return this.insertAfter(this.tail, element);
    }
    
    public Node insertBefore(final Node p, final Object element) {
        final Node newNode = new Node(element);
        // When p is the only node, tail stays p and the new node becomes head in front of it.
        if (p == this.head) {
            if (this.head == this.tail) {
                this.head = newNode;
                this.head.next = this.tail;
                this.tail.prev = this.head;
            }
            else {
                this.head.prev = newNode;
                newNode.next = this.head;
                this.head = newNode;
            }
        }
        else {
            // An interior p always has a predecessor, and that predecessor is relinked to the new
            // node.
            final Node prev = p.prev;
            newNode.next = p;
            p.prev = newNode;
            prev.next = newNode;
            newNode.prev = prev;
        }
        return newNode;
    }
    
    public Node insertAfter(final Node p, final Object element) {
        final Node newNode = new Node(element);
        if (p == this.tail) {
            if (this.head == this.tail) {
                this.tail = newNode;
                this.head.next = this.tail;
                this.tail.prev = this.head;
            }
            else {
                this.tail.next = newNode;
                newNode.prev = this.tail;
                this.tail = newNode;
            }
        }
        else {
            final Node next = p.next;
            p.next = newNode;
            newNode.prev = p;
            newNode.next = next;
            next.prev = newNode;
        }
        return newNode;
    }
    
    /**
     * Detaches p, clears its links so it no longer reaches the list, and returns its value;
     * removing the last remaining node leaves head and tail null.
     */
    public Object remove(final Node p) {
        if (p == this.head) {
            this.head = this.head.next;
            if (this.head == null) {
                this.tail = null;
            }
            else {
                this.head.prev = null;
            }
        }
        else if (p == this.tail) {
            this.tail = p.prev;
            if (this.tail == null) {
                this.head = null;
            }
            else {
                this.tail.next = null;
            }
        }
        else {
            final Node prev = p.prev;
            final Node next = p.next;
            prev.next = next;
            next.prev = prev;
        }
        p.next = null;
        p.prev = null;
        return p.value;
    }
    
    /**
     * Drops nodes from the front until p is at the head; if p is not in the list, the list ends up
     * empty.
     */
    public void removeUntil(final Node p) {
        while (this.head != null && this.head != p) {
            this.remove(this.head);
        }
    }
    
    /**
     * Splices out the run from p through q, where p is q or comes before it. Head or tail move
     * past the run when it touches an end, and the removed nodes keep their own links.
     */
    public void unlink(final Node p, final Node q) {
        if (this.head == p) {
            this.head = q.next;
        }
        if (this.tail == q) {
            this.tail = p.prev;
        }
        if (p.prev != null) {
            p.prev.next = q.next;
        }
        if (q.next != null) {
            q.next.prev = p.prev;
        }
    }
    
    public void clear() {
        this.head = null;
        this.tail = null;
    }
    
    /**
     * Collects the values in head-to-tail order.
     */
    public Vector toVector() {
        final Vector result = new Vector();
        Node p = this.head;
        while (p != null) {
            result.add(p.value);
            p = p.next;
        }
        return result;
    }
    
    /**
     * List cell holding a value and a tag; its public prev and next links are rewired by the list
     * methods.
     */
    class Node
    {
        public Node prev;
        public Node next;
        public Object value;
        public Object tag;
        
        public Node(final Object value) {
            this.prev = null;
            this.next = null;
            this.value = null;
            this.tag = null;
            this.value = value;
        }
    }
}
