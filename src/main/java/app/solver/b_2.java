package app.solver;

/**
 * A row of the solver: the variable it defines (a) and the other variables with their coefficients (e).
 */
public class b_2 {
    i_2 a;
    a_2 e;

    /** The variables of a row with their values; ArrayLinkedVariables keeps them. */
    public interface a_2 {
        boolean a(i_2 variable);

        float b(i_2 variable);

        int c();

        void clear();

        i_2 e(int index);

        float h(int index);

        void d(i_2 variable, float value);

        void invert();

        float f(b_2 row, boolean isSimpleDefinition);

        void i(i_2 variable, float value, boolean removeFromDefinition);

        void j(float value);

        float g(i_2 variable, boolean removeFromDefinition);
    }
}
