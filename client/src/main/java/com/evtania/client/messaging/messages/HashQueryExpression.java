/*
 * Encodes a boolean combination of hash-slot operands into the byte form of a hash query.
 * Expressions are built from single operands and joined with and/or through the Block classes.
 * getBytes flattens the block into one set of operands that must all match plus a set of any-of
 * clauses, and drops any-of clauses that are already implied. It then sizes a buffer exactly and
 * writes one ALL clause followed by the ANY clauses.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.query.Block;
import com.evtania.client.caching.query.CacheObjectAttributeException;
import com.evtania.client.caching.query.ConjBlock;
import com.evtania.client.caching.query.DisjBlock;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HashQueryExpression {
    private static final byte OPCODE_MATCH_ANY = 0;
    private static final byte OPCODE_MATCH_ALL = 1;

    private final Block<HashQueryOperand> block;

    /**
     * Three 16-bit values that identify one slot; equals and hashCode compare all three, so the
     * sets in getBytes hold each operand only once.
     */
    private static class HashQueryOperand {
        private int hashTableNumber;
        private int slotNumber;
        private int querySlotNumber;
        
        private static final int BYTE_SIZE = 2 + 2 + 2;

        HashQueryOperand(int hashTableNumber, int slotNumber, int querySlotNumber) {
            this.hashTableNumber = hashTableNumber;
            this.querySlotNumber = querySlotNumber;
            this.slotNumber = slotNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HashQueryOperand hqo = (HashQueryOperand) o;

            return (hqo.hashTableNumber == hashTableNumber)
                && (hqo.slotNumber == slotNumber)
                && (hqo.querySlotNumber == querySlotNumber);
        }

        @Override
        public int hashCode() {
            int result = hashTableNumber;
            result = 31 * result + slotNumber;
            result = 31 * result + querySlotNumber;
            return result;
        }

        /**
         * Writes each value as two bytes, low byte first, keeping only its low 16 bits, and
         * returns the position just after the six bytes written.
         */
        private int writeBytes(byte[] buf, int bufferPosition) {
            buf[bufferPosition++] = (byte)hashTableNumber;
            buf[bufferPosition++] = (byte)(hashTableNumber >>> 8);
            buf[bufferPosition++] = (byte)slotNumber;
            buf[bufferPosition++] = (byte)(slotNumber >>> 8);
            buf[bufferPosition++] = (byte)querySlotNumber;
            buf[bufferPosition++] = (byte)(querySlotNumber >>> 8);
            return bufferPosition;
        }
    }

    public HashQueryExpression(Block<HashQueryOperand> block) {
        this.block = block;
    }

    /**
     * A single operand starts as a one-member disjunction, so on its own it encodes as an ANY
     * clause with count 1 rather than an ALL clause.
     */
    public HashQueryExpression(int hashTableNumber, int slotNumber, int querySlotNumber) {
        this(new DisjBlock<>(new HashQueryOperand(hashTableNumber, slotNumber, querySlotNumber)));
    }

    public HashQueryExpression() {
        this(UndefinedBlock.<HashQueryOperand>instance());
    }

    public HashQueryExpression combineForAnd(HashQueryExpression other) {
        return new HashQueryExpression(block.and(other.block));
    }

    public HashQueryExpression combineForOr(HashQueryExpression other) {
        return new HashQueryExpression(block.or(other.block));
    }

    public boolean isEmpty() {
        // True only when the block is that exact shared object, not for every block that merely
        // holds no operands.
        return block == UndefinedBlock.INSTANCE;
    }

    /**
     * One clause (a bracketed expression) is encoded as follows:
     * <code>[[opcode - (1 byte)][count - (1 byte)][Operand(1)...Operand(count)]]</code>.
     *
     * Several such clauses in AND relationship are concatenated and modeled as:
     * [[clause_0][clause_1]...[clause_n]].
     *
     * Single operands that must all match are written first as one ALL clause,
     * followed by one ANY clause per disjunction.
     */
    public byte[] getBytes() throws CacheObjectAttributeException {
        if (isEmpty()) {
            return null;
        }
        // collect disjuncts and conjuncts
        Set<HashQueryOperand> matchAll = new HashSet<>();
        Set<Set<HashQueryOperand>> matchAnyList = new HashSet<>();
        // Both collections are sets, so repeated operands and repeated any-of clauses with equal
        // contents are written once.
        prepare(matchAll, matchAnyList);
        // try simplification
        simplify(matchAll, matchAnyList);
        // reserve exactly the number of space required
        int bufferSize = (matchAll.isEmpty() ? 0 : 2) + (matchAnyList.isEmpty() ? 0 : 2 * matchAnyList.size())
            + (HashQueryOperand.BYTE_SIZE * matchAll.size()) + (HashQueryOperand.BYTE_SIZE * sizeOf(matchAnyList));
        // Each clause costs 2 header bytes plus 6 per operand: two ALL operands plus ANY clauses
        // of two and three operands give 2 + 4 + 12 + 30 = 48 bytes.
        byte[] buf = new byte[bufferSize];

        // write all the AND operand clauses to buf
        int bufferPosition = 0;
        if (!matchAll.isEmpty()) {
            bufferPosition = writeClause(matchAll, OPCODE_MATCH_ALL, buf, bufferPosition);
        }
        // write all the OR operand clauses to buf
        if (!matchAnyList.isEmpty()) {
            for (Set<HashQueryOperand> matchAny : matchAnyList) {
                bufferPosition = writeClause(matchAny, OPCODE_MATCH_ANY, buf, bufferPosition);
            }
        }
        return buf;
    }

    @SuppressWarnings("unchecked")
    private void prepare(Set<HashQueryOperand> matchAll, Set<Set<HashQueryOperand>> matchAnyList) {
        // A plain disjunction becomes one ANY clause. In a conjunction, members with a single
        // operand join the ALL set and the rest become ANY clauses. Any other block kind adds
        // nothing and yields an empty array.
        if (block instanceof DisjBlock<?>) {
            DisjBlock<HashQueryOperand> disjBlock = (DisjBlock<HashQueryOperand>)block;
            matchAnyList.add(new HashSet<>(disjBlock.matchAny));
        } 
        
        if (block instanceof ConjBlock<?>) {
            ConjBlock<HashQueryOperand> conjBlock = (ConjBlock<HashQueryOperand>)block;
            for (final DisjBlock<HashQueryOperand> b : conjBlock.matchAll) {
                final Set<HashQueryOperand> matchAny = new HashSet<>(b.matchAny);
                if (matchAny.size() == 1) {
                    matchAll.add(matchAny.iterator().next());
                } else {
                    matchAnyList.add(matchAny);
                }
            }
        }
    }

    private void simplify(Set<HashQueryOperand> matchAll, Set<Set<HashQueryOperand>> matchAnyList) {
        if ((matchAll.isEmpty()) || (matchAnyList.isEmpty())) {
            return;
        }
        Iterator<Set<HashQueryOperand>> matchAnyIt;
        
        // Drops every ANY clause that shares an operand with the ALL set: with ALL {a}, the clause
        // {a, b} is already satisfied and is removed.
        for (matchAnyIt = matchAnyList.iterator(); matchAnyIt.hasNext();) {
            for (final HashQueryOperand any : matchAnyIt.next()) {
                if (matchAll.contains(any)) {
                    // a and (a or b) == a
                    // remove this clause as it is already satisfied by the matchAll clause
                    matchAnyIt.remove();
                    // Stops scanning the clause just removed, since the iterator allows only one
                    // remove per next().
                    break;
                }
            }
        }
    }

    private int writeClause(Set<HashQueryOperand> set, byte opcode, byte[] buf, int bufferPosition)
        throws CacheObjectAttributeException
    {
        int count = set.size();
        // The count is stored in one byte, so a clause with more than 255 operands cannot be
        // encoded and fails here.
        if (count > 255) { // hash equation not long enough to handle encoding
            throw new  CacheObjectAttributeException("The query expression is too long ( + " +
                count + "), cannot build hash equation");
        }
        buf[bufferPosition++] = opcode;
        buf[bufferPosition++] = (byte)count;
        // Operands follow the set's iteration order, not the order in which they were combined.
        for (HashQueryOperand hqo : set) {
            bufferPosition = hqo.writeBytes(buf, bufferPosition);
        }
        return bufferPosition;
    }

    /**
     * Total number of operands across all ANY clauses, used only to size the buffer.
     */
    private static int sizeOf(Set<Set<HashQueryOperand>> matchAnyList) {
        int size = 0;
        for (Set<HashQueryOperand> matchAny : matchAnyList) {
            size+= matchAny.size();
        }
        return size;
    }
}
