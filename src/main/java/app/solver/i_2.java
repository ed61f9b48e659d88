package app.solver;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable of the solver: its id (c), the count of rows that hold it (m_3) and those rows.
 */
public class i_2 {
    int c = -1;
    int m_3;
    final List<b_2> rows = new ArrayList<>();

    /** The variable now appears in the given row. */
    void a(b_2 row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    /** The variable no longer appears in the given row. */
    void d(b_2 row) {
        rows.remove(row);
    }
}
