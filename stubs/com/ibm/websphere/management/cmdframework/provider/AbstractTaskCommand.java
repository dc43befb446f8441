/*
 * Stand-in for the command framework's base of task commands: one AbstractCommandStep per step
 * of the task's data, a current step and its index. Before the first move the index is 0 and the
 * first step is current; nextStep and previousStep skip disabled steps (and stay where none is
 * left); after nextStep the index is the current step's position, after previousStep that
 * position + 2, and gotoStep leaves it, as ClientTaskCommand.getCurrentStep reckons it.
 */
package com.ibm.websphere.management.cmdframework.provider;

import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandStep;
import com.ibm.websphere.management.cmdframework.commanddata.CommandDataFactory;
import com.ibm.websphere.management.cmdframework.commanddata.CommandStepData;
import com.ibm.websphere.management.cmdframework.commanddata.TaskCommandData;
import com.ibm.websphere.management.cmdframework.commandmetadata.CommandStepMetadata;
import com.ibm.websphere.management.cmdframework.commandmetadata.TaskCommandMetadata;
import com.ibm.ws.management.cmdframework.impl.CommandMetadataMgr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractTaskCommand extends AbstractAdminCommand {
    private List steps = new ArrayList();
    private AbstractCommandStep currentStep;
    private int currentStepIndex;
    private boolean back;

    public AbstractTaskCommand(TaskCommandMetadata metadata) throws CommandNotFoundException {
        super(metadata);
        contructSteps();
    }

    /** Gives the task data one step data, with one parameter object, per step of the metadata. */
    protected void contructSteps() throws CommandNotFoundException {
        TaskCommandData data = getTaskCommandData();
        for (Iterator i = getTaskCommandMetadata().getSteps().iterator(); i.hasNext();) {
            String name = ((CommandStepMetadata) i.next()).getName();
            CommandStepData stepData = CommandDataFactory.eINSTANCE.createCommandStepData();
            stepData.setName(name);
            stepData.getCmdParams().add(CommandMetadataMgr.getInstance().createParamDataEObject(getName(), name, metadata));
            data.getSteps().add(stepData);
        }
        resetCommandData(data);
    }

    public TaskCommandMetadata getTaskCommandMetadata() {
        return (TaskCommandMetadata) metadata;
    }

    public void resetCommandMetadata(TaskCommandMetadata metadata) {
        this.metadata = metadata;
    }

    public TaskCommandData getTaskCommandData() {
        return (TaskCommandData) getCommandData();
    }

    /** Takes the data and binds the steps (kept by name) to its step data. */
    public void resetCommandData(TaskCommandData data) {
        super.resetCommandData(data);
        List old = steps;
        steps = new ArrayList();
        for (Iterator i = data.getSteps().iterator(); i.hasNext();) {
            CommandStepData stepData = (CommandStepData) i.next();
            AbstractCommandStep step = find(old, stepData.getName());
            if (step == null)
                step = new AbstractCommandStep(this, stepData) {};
            step.stepData = stepData;
            steps.add(step);
        }
    }

    private static AbstractCommandStep find(List steps, String name) {
        for (Iterator i = steps.iterator(); i.hasNext();) {
            AbstractCommandStep step = (AbstractCommandStep) i.next();
            if (step.getName().equals(name))
                return step;
        }
        return null;
    }

    public CommandStep getCommandStep(String name) throws CommandNotFoundException {
        AbstractCommandStep step = find(steps, name);
        if (step == null)
            throw new CommandNotFoundException(getName(), name);
        return step;
    }

    public void addNewStep(TaskCommandMetadata metadata, CommandStepData stepData, int index) {
        resetCommandMetadata(metadata);
        getTaskCommandData().getSteps().add(index, stepData);
        steps.add(index, new AbstractCommandStep(this, stepData) {});
    }

    /** Where the task changes its steps from the values given so far. */
    public void processTaskParameters() {
    }

    private int position() {
        return currentStep == null ? 0 : steps.indexOf(currentStep);
    }

    private void move(int by) {
        for (int i = position() + by; i >= 0 && i < steps.size(); i += by) {
            AbstractCommandStep step = (AbstractCommandStep) steps.get(i);
            if (step.getCommandStepData().isEnabled()) {
                currentStep = step;
                return;
            }
        }
    }

    public CommandStep nextStep() {
        move(1);
        back = false;
        currentStepIndex = position();
        return getCurrentStep(0);
    }

    public CommandStep previousStep() {
        move(-1);
        back = true;
        currentStepIndex = position() + 2;
        return getCurrentStep(1);
    }

    public CommandStep gotoStep(String name) {
        AbstractCommandStep step = find(steps, name);
        if (step != null)
            currentStep = step;
        return getCurrentStep(2);
    }

    /** The current step. */
    public CommandStep getCurrentStep(int operation) {
        return currentStep != null ? currentStep : (CommandStep) steps.get(0);
    }

    /** The current step (null before the first move), then moves: 0 next, 1 previous, 2 to the named step. */
    public CommandStep getCurrentStep(int operation, String stepName) {
        CommandStep step = currentStepIndex == 0 ? null : getCurrentStep(operation);
        if (operation == 0)
            nextStep();
        else if (operation == 1)
            previousStep();
        else if (operation == 2)
            gotoStep(stepName);
        return step;
    }

    public void setCurrentStep(AbstractCommandStep step) {
        currentStep = step;
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setCurrentStepIndex(int index) {
        currentStepIndex = index;
        currentStep = index == 0 ? null : (AbstractCommandStep) steps.get(back ? index - 2 : index);
    }
}
