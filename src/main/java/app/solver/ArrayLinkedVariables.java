package app.solver;

import java.util.Arrays;
import app.solver.ArrayRow;
import app.solver.Cache;
import app.solver.SolverVariable;

/**
 * ArrayLinkedVariables holds a row's variables and their values in dynamic arrays,
 * linked into a list ordered by variable id.
 */
public class ArrayLinkedVariables implements ArrayRow.ArrayRowVariables {
    /**
     * Count of linked entries; every walk also stops after size steps.
     */
    int size = 0;

    /**
     * Slot of the entry with the smallest id, or -1 when the row is empty.
     */
    private int head = -1;
    /**
     * Highest slot handed out so far; once the arrays are full, remove moves it to the slot it frees.
     */
    private int tail = -1;
    private boolean full = false;

    private SolverVariable lastMatched = null;

    protected final Cache variableTable;
    private final ArrayRow row;

    /**
     * add() treats values within 0.001 of zero as zero, so such entries are not kept.
     */
    private static float epsilon = 0.001f;
    private int capacity;

    /**
     * These are parallel slot arrays; nextIndices links slots by ascending id, -1 ends the list,
     * and remove marks freed slots with id -1.
     */
    private int[] variableIds;
    private int[] nextIndices;
    private float[] values;

    /**
     * Each array starts with 8 slots and doubles when no slot is free: 8, 16, 32.
     */
    ArrayLinkedVariables(ArrayRow row, Cache table) {
        this.capacity = 8;
        this.variableIds = new int[capacity];
        this.nextIndices = new int[capacity];
        this.values = new float[capacity];
        this.row = row;
        this.variableTable = table;
    }

    /**
     * Whether the given variable is in the row
     */
    @Override
    public boolean contains(SolverVariable variable) {
        if (head == -1) return false;
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            if (variableIds[current] == variable.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the value of the given variable, or 0 if it is not in the row
     */
    @Override
    public final float get(SolverVariable variable) {
        // An absent variable reads as 0, and put() never stores 0.
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            if (variableIds[current] == variable.id) {
                return values[current];
            }
        }
        return 0f;
    }

    @Override
    public int getCurrentSize() {
        return size;
    }

    /**
     * Cleanup all the variables
     */
    @Override
    public final void clear() {
        // Every listed variable gets removeFromRow(row) before the reset, and a null table entry is skipped.
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            SolverVariable v = variableTable.mIndexedVariables[variableIds[current]];
            if (v != null) {
                v.removeFromRow(row);
            }
        }
        // The arrays are not wiped; head = -1 empties the list and tail = -1 restarts slot
        // allocation at 0.
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    /**
     * Get the variable at index
     *
     * @return variable
     */
    @Override
    public SolverVariable getVariable(int index) {
        // index counts list positions, not slots, and an index past the end gives null.
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            if (i == index) {
                return variableTable.mIndexedVariables[variableIds[current]];
            }
        }
        return null;
    }

    /**
     * Get the variable value at index
     *
     * @return value
     */
    @Override
    public float getVariableValue(int index) {
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            if (i == index) {
                return values[current];
            }
        }
        return 0;
    }

    /**
     * Put the variable value; a value of 0 removes the variable
     */
    @Override
    public final void put(SolverVariable variable, float value) {
        // Storing 0 removes the entry, so stored values are never exactly 0.
        if (value == 0) {
            remove(variable, true);
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            // usageInRowCount rises once per insert and falls once per removal, so both sides must stay
            // paired.
            variable.usageInRowCount++;
            variable.addToRow(row);
            this.size++;
            if (!full) {
                this.tail++;
                if (tail >= this.variableIds.length) {
                    full = true;
                    tail = this.variableIds.length - 1;
                }
            }
            return;
        }
        // If the variable is present it is updated in place; otherwise the last smaller-id slot is
        // remembered as the insertion point, which keeps ids ascending.
        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                values[current] = value;
                return;
            }
            if (variableIds[current] < variable.id) {
                previous = current;
            }
            current = nextIndices[current];
        }
        // The next slot after tail is tried first; when full, tail is reused only if remove marked it
        // -1.
        int freeIndex = tail + 1;
        if (full || tail + 1 >= variableIds.length) {
            if (full) {
                if (variableIds[tail] == -1) {
                    freeIndex = tail;
                } else {
                    freeIndex = variableIds.length;
                }
            }
        }
        // Otherwise the first slot that remove marked -1 is taken, as long as room remains.
        if (freeIndex >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    freeIndex = i;
                    break;
                }
            }
        }
        // With no free slot, capacity doubles, e.g. from 8 to 16, and the new entry takes slot 8,
        // where tail also ends up.
        if (freeIndex >= variableIds.length) {
            freeIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = freeIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[freeIndex] = variable.id;
        values[freeIndex] = value;
        if (previous != -1) {
            nextIndices[freeIndex] = nextIndices[previous];
            nextIndices[previous] = freeIndex;
        } else {
            nextIndices[freeIndex] = head;
            head = freeIndex;
        }
        variable.usageInRowCount++;
        variable.addToRow(row);
        this.size++;
        if (!full) {
            this.tail++;
        }
        if (size >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Negate all the values
     */
    @Override
    public void invert() {
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            values[current] *= -1;
        }
    }

    /**
     * Replace the given row's variable by the row's other variables,
     * scaled by its value here
     */
    @Override
    public float use(ArrayRow row, boolean isSimpleDefinition) {
        // The coefficient is read before remove unlinks the entry, since get would return 0 afterwards.
        // If row.variable is absent, value is 0 and every addition below is skipped.
        float value = get(row.variable);
        remove(row.variable, isSimpleDefinition);
        ArrayRow.ArrayRowVariables rowVariables = row.variables;
        int count = rowVariables.getCurrentSize();
        // Each of row's variables gains its coefficient times value, e.g. 3 × 2 = 6.
        for (int i = 0; i < count; i++) {
            SolverVariable variable = rowVariables.getVariable(i);
            add(variable, rowVariables.get(variable) * value, isSimpleDefinition);
        }
        return value;
    }

    /**
     * Add the given value to the variable; the variable is removed
     * when its value becomes 0
     */
    @Override
    public void add(SolverVariable variable, float value, boolean removeFromDefinition) {
        // Additions under 0.001 in magnitude are ignored, so tiny terms never create entries.
        if (value > -epsilon && value < epsilon) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = variable.id;
            nextIndices[head] = -1;
            variable.usageInRowCount++;
            variable.addToRow(row);
            this.size++;
            if (!full) {
                this.tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int current = head;
        int previous = -1;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                // Sums within epsilon snap to 0 and drop the entry, e.g. 0.5 + -0.4995 = 0.0005.
                float amount = values[current] + value;
                if (amount > -epsilon && amount < epsilon) {
                    amount = 0;
                }
                values[current] = amount;
                // Unlinking here keeps the slot's old id; only remove marks slots with -1 for reuse.
                if (amount == 0) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        // previous is the last smaller-id slot, which in an ascending list is the
                        // predecessor of the match.
                        nextIndices[previous] = nextIndices[current];
                    }
                    if (removeFromDefinition) {
                        variable.removeFromRow(row);
                    }
                    if (full) {
                        tail = current;
                    }
                    variable.usageInRowCount--;
                    size--;
                }
                return;
            }
            if (variableIds[current] < variable.id) {
                previous = current;
            }
            current = nextIndices[current];
        }
        int freeIndex = tail + 1;
        if (full || tail + 1 >= variableIds.length) {
            if (full) {
                if (variableIds[tail] == -1) {
                    freeIndex = tail;
                } else {
                    freeIndex = variableIds.length;
                }
            }
        }
        if (freeIndex >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    freeIndex = i;
                    break;
                }
            }
        }
        if (freeIndex >= variableIds.length) {
            freeIndex = variableIds.length;
            capacity *= 2;
            full = false;
            tail = freeIndex - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[freeIndex] = variable.id;
        values[freeIndex] = value;
        if (previous != -1) {
            nextIndices[freeIndex] = nextIndices[previous];
            nextIndices[previous] = freeIndex;
        } else {
            nextIndices[freeIndex] = head;
            head = freeIndex;
        }
        variable.usageInRowCount++;
        variable.addToRow(row);
        this.size++;
        if (!full) {
            this.tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Divide all the elements of the row by the given value
     */
    @Override
    public void divideByAmount(float value) {
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            values[current] /= value;
        }
    }

    /**
     * Remove the given variable from the row
     */
    @Override
    public final float remove(SolverVariable variable, boolean removeFromDefinition) {
        if (lastMatched == variable) {
            lastMatched = null;
        }
        int current = head;
        int previous = -1;
        if (current == -1) return 0;
        for (int i = 0; current != -1 && i < size; i++) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                if (removeFromDefinition) {
                    variable.removeFromRow(row);
                }
                variable.usageInRowCount--;
                size--;
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                // The slot's value is left intact after unlinking, so the removed value can be
                // returned.
                return values[current];
            }
            previous = current;
            current = nextIndices[current];
        }
        return 0;
    }

    @Override
    public String toString() {
        String result = "";
        for (int current = head, i = 0; current != -1 && i < this.size; current = nextIndices[current], i++) {
            result += " -> ";
            result += values[current] + " : ";
            result += variableTable.mIndexedVariables[variableIds[current]];
        }

        return result;
    }

}
