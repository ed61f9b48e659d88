package app.solver;

/**
 * A row of the solver: the variable it defines and the other variables with their coefficients.
 */
public class ArrayRow {
    SolverVariable variable;
    ArrayRowVariables variables;

    /** The variables of a row with their values; ArrayLinkedVariables keeps them. */
    public interface ArrayRowVariables {
        boolean contains(SolverVariable variable);

        float get(SolverVariable variable);

        int getCurrentSize();

        void clear();

        SolverVariable getVariable(int index);

        float getVariableValue(int index);

        void put(SolverVariable variable, float value);

        void invert();

        float use(ArrayRow row, boolean isSimpleDefinition);

        void add(SolverVariable variable, float value, boolean removeFromDefinition);

        void divideByAmount(float value);

        float remove(SolverVariable variable, boolean removeFromDefinition);
    }
}
