package ralbetia.power;

import common.Event;
import common.gui.WarningPopUp;

import java.util.logging.Logger;

import ralbetia.power.gui.ChannelPanel;

/**
 * Abstract class to handle a power supply channel.
 */
public abstract class Channel {

    /**
     * Inner class to warn that the power supply channel was disabled.
     */
    private class FailureWarning extends WarningPopUp {

        /**
         * Built only while a panel is attached, and it reads the outer channel id, so the text
         * names the channel, e.g. "The DAU power supply channel was disabled".
         */
        public FailureWarning(){

            super(
                    "The " + id + " power supply channel was disabled",
                    "Power Supply Warning",
                    false
                );
        }
    }

    /**
     * Abstract class to raise warnings on power supply channel failure events.
     */
    public abstract class Failure extends Event {

        /**
         * Initialize a failure event for this channel with the given logger.
         */
        public Failure(Logger logger){
            // getChannelId() reads the outer id, which the Channel constructor sets, so a Failure
            // can only be built after super(...) has run. The event name is then, e.g., "DAU
            // failure".
            super(getChannelId() + " failure", logger);
        }

        /**
         * Returns whether the voltage was above the configured level on this
         * power supply channel.
         *
         * @return A boolean indicating the error described above.
         */
        public abstract boolean isOverVoltage();

        /**
         * Returns whether the current was more than the configured limit on
         * this power supply channel.
         *
         * @return A boolean indicating the error described above.
         */
        public abstract boolean isOverCurrent();

        /**
         * Returns whether there is a potential power fail on this power supply
         * channel.
         *
         * @return A boolean indicating the error described above.
         */
        public abstract boolean isPowerFail();

        /**
         * Returns whether there is an error with the protection mechanism on
         * this power supply channel.
         *
         * @return A boolean indicating the error described above.
         */
        public abstract boolean isProtect();
    }

    /**
     * Exception to raise for errors with the power supply channel.
     */
    public static class Error extends Exception {

        /**
         * Initalize the excpetion with the given error message.
         */
        public Error(String message){
            // Within Channel and its subclasses the simple name Error means this checked
            // exception, not java.lang.Error, so callers must catch or declare it.
            super(message);
        }

        /**
         * Initalize the excpetion with the given error message and exception
         * causing the error.
         */
        public Error(String message, Exception cause){
            super(message, cause);
        }
    }

    //Channel id
    private String id;

    //The panel used to monitor the channel.
    protected ChannelPanel gui;

    //The warning popup raised on failures
    private FailureWarning failureWarning;

    //The failure event
    protected Failure failureEvent;

    //Logger of the channel.
    public Logger logger;

    /**
     * Initialize this channel with the given id and logger.
     */
    public Channel(String channelId, Logger logger){

        //Save the id.
        id = channelId;

        //Save the logger.
        this.logger = logger;
    }

    /**
     * Returns whether this channel is in use or not.
     *
     * @return A boolean indicating whether this channel is in use or not.
     */
    public abstract boolean isInUse();

    /**
     * Sets the given voltage on the power supply channel.
     *
     * @param voltage The setpoint level of the voltage.
     *
     * @throws ralbetia.power.Channel.Error Wraps exceptions thrown if an
     * error occured during the voltage setting.
     */
    public abstract void setVoltage(double voltage)
        throws Error;

    /**
     * Turns on the power supply channel.
     */
    public abstract void turnOn();

    /**
     * Turns off the power supply channel.
     */
    public abstract void turnOff();

    /**
     * Returns the voltage on the power supplyChannel.
     *
     * @return The voltage of the power supply.
     *
     * @throws ralbetia.power.Channel.Error Wraps exceptions thrown if an
     * error occured during the voltage acquisition.
     */
    public abstract double getVoltage()
        throws Error;

    /**
     * Returns the current supplied by the channel.
     *
     * @return The current of the power supply.
     *
     * @throws ralbetia.power.Channel.Error Wraps exceptions thrown if an
     * error occured during the current acquisition.
     */
    public abstract double getCurrent()
        throws Error;

    /**
     * Returns the failure event for this power supply channel.
     *
     * @return The power supply channel failure event.
     */
    public Failure getFailureEvent(){
        // Null until a subclass constructor assigns it; SCPIChannel assigns it before its
        // constructor returns.
        return failureEvent;
    }

    /**
     * Returns the channel id.
     *
     * @return The channel identifier.
     */
    public String getChannelId(){
        return id;
    }

    /**
     * Returns whether the power supply is on or not.
     *
     * @return A boolean indicating whether the power supply is on or not.
     *
     * @throws ralbetia.power.Channel.Error Wraps exception thrown if an error
     * occured during the power supply status acquisition.
     */
    public abstract boolean isOn()
        throws Error;

    /**
     * Returns the configured voltage for this power supply channel.
     *
     * @return The configured commanded voltage for this power supply.
     *
     * @throws ralbetia.power.Channel.Error Wraps exception thrown if an error
     * occured during the commanded voltage acquisition.
     */
    public abstract double getCommandedVoltage()
        throws Error;

    /**
     * Returns the minimum configured commandable voltage for this power supply
     * channel.
     *
     * @return The configured minimum commandable voltage.
     */
    public abstract double getMinimumVoltage();

    /**
     * Returns the maximum configured commandable voltage for this power supply
     * channel.
     *
     * @return The configured maximum commandable voltage.
     */
    public abstract double getMaximumVoltage();

    /**
     * Returns the configured current limit for this power supply channel.
     *
     * @return The configured current limit (A).
     */
    public abstract double getCurrentLimit();

    /**
     * Returns the configured power limit for this power supply channel.
     *
     * @return The configured power limit (W).
     */
    public abstract double getPowerLimit();

    /**
     * Returns the configured over-voltage protection level for this power
     * supply channel.
     *
     * @return The configured over-voltage protection level (V).
     */
    public abstract double getOvervoltageProtectionLevel();
    
    /**
     * Sets the gui monitoring this channel.
     *
     * @param panel The gui panel used to monitor this channel.
     */
    public void setGui(ChannelPanel panel){

        //Set the gui.
        gui = panel;

        // Precondition: failureEvent must already be set, or this throws a NullPointerException. A
        // null panel detaches the warning popup; a non-null panel attaches a new one.
        if(gui == null){
            failureEvent.removeHandler(failureWarning);
            failureWarning = null;
        }else{
            // Each non-null call registers a fresh popup and keeps only the latest reference, and
            // a null call removes just that one, so attach and detach calls should alternate.
            failureWarning = new FailureWarning();
            failureEvent.addHandler(failureWarning);
        }
    }
}
