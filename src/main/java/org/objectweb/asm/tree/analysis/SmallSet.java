/*
 * Holds at most two elements, e1 and e2, filling e1 first and using null for an absent element.
 * The set is also its own iterator: iterator() returns a fresh copy, so iterating consumes the
 * copy and leaves the original unchanged. union reuses an existing set when the result fits in two
 * elements and otherwise builds a HashSet.
 */
package org.objectweb.asm.tree.analysis;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class SmallSet extends AbstractSet implements Iterator{

    Object  e1;
    Object  e2;

    SmallSet(final Object e1, final Object e2) {
        this.e1 = e1;
        this.e2 = e2;
    }

    public Iterator iterator() {
        return new SmallSet(e1, e2);
    }
    
    public int size() {
        // e2 is only set when e1 is, so a null e1 means the set is empty.
        return e1 == null ? 0 : (e2 == null ? 1 : 2);
    }

    public boolean hasNext() {
        return e1 != null;
    }
    
    public Object next() {
        Object t = e1;
        // Shifting e2 into e1 makes hasNext false after at most two calls.
        e1 = e2;
        e2 = null;
        return t;
    }
    
    public void remove() {        
    }

    static final Set EMPTY_SET = new SmallSet(null, null);

    Set union(final SmallSet s) {
        // Elements are compared by identity, not equals.
        if ((s.e1 == e1 && s.e2 == e2) || (s.e1 == e2 && s.e2 == e1)) {
            return this;
        }
        if (s.e1 == null) {
            return this;
        }
        if (e1 == null) {
            return s;
        }
        // For example, {a} ∪ {b} gives a new SmallSet(a, b), and {a, b} ∪ {a} returns this.
        if (s.e2 == null) {
            if (e2 == null) {
                return new SmallSet(e1, s.e1);
            } else if (s.e1 == e1 || s.e1 == e2) {
                return this;
            }
        }
        if (e2 == null && (e1 == s.e1 || e1 == s.e2)) {
            return s;
        }
        // This is reached when the result may hold more than two elements, for example {a, b} ∪
        // {c}.
        HashSet r = new HashSet(4);
        r.add(e1);
        if (e2 != null) {
            r.add(e2);
        }
        r.add(s.e1);
        if (s.e2 != null) {
            r.add(s.e2);
        }
        return r;
    }
}
