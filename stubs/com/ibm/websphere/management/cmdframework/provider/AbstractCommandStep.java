/*
 * Stand-in for the command framework's base of task command steps: a step of its task with the
 * step's data (whose first parameter object holds the step's parameters); new data also replaces
 * the old in the task's data.
 */
package com.ibm.websphere.management.cmdframework.provider;

import com.ibm.websphere.management.cmdframework.CommandStep;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

public abstract class AbstractCommandStep implements CommandStep {
    private AbstractTaskCommand task;
    CommandStepData stepData;

    protected AbstractCommandStep(AbstractTaskCommand task, CommandStepData stepData) {
        this.task = task;
        this.stepData = stepData;
    }

    public String getName() {
        return stepData.getName();
    }

    public CommandStepData getCommandStepData() {
        return stepData;
    }

    public void resetCommandData(CommandStepData stepData) {
        List steps = task.getTaskCommandData().getSteps();
        int i = steps.indexOf(this.stepData);
        if (i >= 0)
            steps.set(i, stepData);
        this.stepData = stepData;
    }

    public Object getParameter(String name) {
        EObject params = (EObject) stepData.getCmdParams().get(0);
        return params.eGet(AbstractAdminCommand.feature(params, name));
    }
}
