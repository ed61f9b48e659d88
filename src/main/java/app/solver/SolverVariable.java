package app.solver;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable of the solver: its id, the count of rows that hold it (usageInRowCount) and those rows.
 */
public class SolverVariable {
    int id = -1;
    int usageInRowCount;
    final List<ArrayRow> rows = new ArrayList<>();

    /** The variable now appears in the given row. */
    void addToRow(ArrayRow row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    /** The variable no longer appears in the given row. */
    void removeFromRow(ArrayRow row) {
        rows.remove(row);
    }
}
