package ralbetia.power;

import common.Event;
import common.EventHandlerInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the Channel class using the SCPI interface of the power
 * supply unit.
 */
public final class SCPIChannel extends Channel {

    /**
     * Inner class to synchronize queries with commands and also to check if
     * the channel is in use.
     */
    private class CommandWriter {

        //Command writer used to send commands and queries.
        private final PrintWriter writer;

        /**
         * Initialize the command writer object with the given print writer.
         */
        public CommandWriter(PrintWriter writer){
            this.writer = writer;
        }

        /**
         * Sends a command to the power supply unit.
         *
         * @param command The command to send.
         */
        public void sendCommand(String command){

            // A command on a channel that is not in use is dropped with only a warning.
            // setVoltage, turnOn and turnOff therefore return normally without reaching the
            // supply.
            if(inUse){
                // The same lock as sendQuery, so a command is not written in the middle of a query.
                synchronized(SCPIChannel.this.response){
                    writer.println(command);
                }
            }else{

                logger.log(
                    Level.WARNING,
                    String.format("%s is not in use", getChannelId())
                );
            }
        }

        /**
         * Sends a query to the power supply unit and returns its response.
         *
         * @param query The query to send.
         *
         * @return The response of the query.
         *
         * @throws ralbetia.power.Channel.Error Thrown if the query is sent on
         * a channel not in use.
         * @throws java.io.IOException Wraps exceptions thrown if an error
         * occurs during the reading of the response.
         */
        public String sendQuery(String query)
            throws IOException, Channel.Error {

                // Unlike sendCommand, a query on an unused channel throws Channel.Error, so every
                // measuring getter fails for such a channel.
                if(inUse){
                    // Holds the response reader, which all channels share, across the write and
                    // the readLine, so two queries cannot take each other's reply line.
                    synchronized(SCPIChannel.this.response){
                        String response;

                        //Send the query.
                        writer.println(query);

                        //Read the response.
                        response = SCPIChannel.this.response.readLine();

                        //Return the response.
                        return response;
                    }
                }else{

                    logger.log(
                        Level.WARNING,
                        String.format("%s is not in use", getChannelId())
                    );

                    throw new Channel.Error(
                            String.format("%s is not in use", getChannelId())
                        );
                }
        }
    }

    /**
     * Inner class to check the status or questionable register and act
     * accordingly.
     */
    private class Failure extends Channel.Failure {

        //Questionable register status.
        private int status;

        /**
         * Inner class to handle periodic checks of the failure register.
         */
        private class QuestionalbleEventChecker implements EventHandlerInterface {

            /**
             * Callback to call on periodic status checks.
             */
            @Override
            public synchronized void callback(Event source)
                throws Channel.Error, Exception {

                    //Get the questionable register.
                    logger.log(
                        Level.INFO,
                        String.format(
                            "Get %s Questionalble event register",
                            getChannelId()
                        )
                    );

                    // Runs on every tick of the shared status event, and only for channels in use.
                    // A read or parse failure leaves status at its previous value and propagates
                    // as Channel.Error out of the callback.
                    try {
                        String res = command.sendQuery(
                                String.format(
                                    //Tell the PSU to wait on the first part of the
                                    //command, in order to be sure that the channel
                                    //status is updated before reading it.
                                    "*WAI;STAT:QUES? (@%d)",
                                    channelNr
                                )
                            );
                        // The reply can carry a leading '+', e.g. "+1026" becomes "1026" before
                        // parsing.
                        if(res.charAt(0) == '+'){
                            res = res.substring(1);
                        }
                        status = Integer.valueOf(res);
                    } catch (IOException ex) {
                        throw new Channel.Error("Could not get status", ex);
                    }catch(NumberFormatException ex) {
                        throw new Channel.Error("Could not parse response", ex);
                    }

                    // 1031 = 1 + 2 + 4 + 1024, the same bits tested by isOverVoltage,
                    // isOverCurrent, isPowerFail and isProtect. For example, status 1026 (0x402)
                    // raises the event, and both isOverCurrent() and isProtect() become true.
                    if((status & 1031) != 0){
                        logger.log(
                            Level.INFO,
                            String.format(
                                "Raising %s failure event (status=0x%x)",
                                getChannelId(),
                                status
                            )
                        );

                        // Raised again on every tick where the read status has any of these bits
                        // set.
                        raise();
                    }
            }
        }

        //The event checker.
        private Failure.QuestionalbleEventChecker eventChecker;

        //The event during which the status is checked.
        private Event event;

        /**
         * Initializes the failure event.
         */
        public Failure(Event checkEvent, Logger logger){

            // Depends on the outer command writer, channelNr and inUse, so the SCPIChannel
            // constructor must assign them before creating this object.
            super(logger);

            status = 0;

            // For a channel not in use, no checker is registered and no enable mask is sent.
            // status then stays 0, and all the is... methods return false.
            if(inUse){
                //Create the periodic PSU status acquisition event.
                //The status is updated only if the channel is in use.
                //See the command writer sendQuery method implementation for
                //more details.
                eventChecker = new Failure.QuestionalbleEventChecker();

                // This block also sends the enable mask 1+2+1024+4 = 1031, the same bits the
                // checker tests, so change both together.
                event = checkEvent;
                // The check event is shared by all channels; each in-use channel adds its own
                // checker to it.
                event.addHandler(eventChecker);

                //Make the POWER SUPPLY raise errors on over-voltage,
                //over-current, protection, and potential power fail.
                command.sendCommand(
                    String.format("STAT:ENAB %d,(@%d)", (1+2+1024+4), channelNr)
                );
            }
        }

        /**
         * Deletes the failure register status check event.
         */
        @Override
        public void delete()
            throws Exception {

                // Only an in-use failure ever registered a checker. For an unused channel,
                // delete() does nothing, not even super.delete().
                if(eventChecker != null){
                    event.removeHandler(eventChecker);
                    super.delete();            
                }
        }

        /**
         * Returns whether the voltage was above the configured level on this
         * power supply channel.
         *
         * @return A boolean indicating the error described above.
         */
        @Override
        public boolean isOverVoltage(){
            // Reports the status from the last periodic check, not a fresh query to the supply.
            return (status & 1) != 0;
        }

        /**
         * Returns whether the current was more than the configured limit on
         * this power supply channel.
         *
         * @return A boolean indicating the error described above.
         */
        @Override
        public boolean isOverCurrent(){
            return (status & 2) != 0;
        }

        /**
         * Returns whether there is a potential power fail on this power supply
         * channel.
         *
         * @return A boolean indicating the error described above.
         */
        @Override
        public boolean isPowerFail(){
            return (status & 4) != 0;
        }

        /**
         * Returns whether there is an error with the protection mechanism on
         * this power supply channel.
         *
         * @return A boolean indicating the error described above.
         */
        @Override
        public boolean isProtect(){
            return (status & 1024) != 0;
        }
    }

    //Command writer.
    private final CommandWriter command;

    //Power supply response reader.
    private final BufferedReader response;

    //Ids of the channel of interest.
    private final int channelNr;

    //Over-current protection limit
    private final double currentLim;

    //Power limit
    private final double powerLim;

    //Over-voltage protection limit
    private final double ovpLevel;

    //Flag indicating whether this channel is in use or not.
    private final boolean inUse;

    //Maximum commandable voltage
    private final double maxVoltage;

    //Minimum commandable voltage
    private final double minVoltage;

    /**
     * Initializes a SCPI channel.
     *
     * @param commandWriter The print writer used to send commands and queries.
     * @param responseReader The reader used to read responses.
     * @param doCheck The event during which the channel status is checked.
     * @param id The channel id.
     * @param configuration The configuration of the power supply channels.
     * @param logger The logger.
     *
     * @throws ralbetia.power.Channel.Error Wraps exceptions thrown during the
     * configuration of the channel.
     */
    public SCPIChannel(
        PrintWriter commandWriter,
        BufferedReader responseReader,
        Event doCheck,
        String id,
        Properties configuration,
        Logger logger
    ) throws Channel.Error {

        //Initialize the channel.
        super(id, logger);

        //Use the English locale for formatting numbers in commands.
        Locale.setDefault(Locale.ENGLISH);

        //Get the channel id.
        channelNr = Integer.parseInt(
            configuration.getProperty(
                String.format("Power.%s.channel", id)
            )
        );

        //Get the "is in use" flag.
        inUse = Boolean.parseBoolean(
            configuration.getProperty(
                String.format("Power.%s.used", id)
            )
        );

        //Get the commandable voltage limits.
        maxVoltage = Double.parseDouble(
            configuration.getProperty(
                String.format("Power.%s.voltage.max", id)
            )
        );

        // A missing numeric key makes parseInt or parseDouble throw an unchecked exception, not
        // Channel.Error. A missing "used" or "on" key reads as false.
        minVoltage = Double.parseDouble(
            configuration.getProperty(
                String.format("Power.%s.voltage.min", id)
            )
        );

        //Get the default commandable voltage.
        final double commandedVoltage = Double.parseDouble(
            configuration.getProperty(
                String.format("Power.%s.voltage", id)
            )
        );

        //Get the over-current limit.
        currentLim = Double.parseDouble(
            configuration.getProperty(
                String.format("Power.%s.current.limit", id)
            )
        );

        //Get the power limit.
        powerLim = Double.parseDouble(
            configuration.getProperty(
                String.format("Power.%s.power.limit", id)
            )
        );

        //Get the over-voltage protection level.
        ovpLevel = Double.parseDouble(
            configuration.getProperty(
                String.format("Power.%s.overvoltage.level", id)
            )
        );

        //Get the default "is on" flag.
        final boolean commandedOn = Boolean.parseBoolean(
                configuration.getProperty(
                    String.format("Power.%s.on", id)
                )
            );

        //The maximum commandable voltage should never be less than the
        //minimum commandable voltage.
        if(maxVoltage < minVoltage){

            this.logger.log(
                Level.WARNING,
                String.format(
                    "The %s maximum commandable voltage (%f V) is less than " +
                    "the minimum commandable voltage (%f V)",
                    getChannelId(), maxVoltage, minVoltage
                )
            );

            // Equal limits are allowed; e.g. min 5 and max 5 accept only 5 V. This check throws
            // before anything is sent to the supply.
            throw new Channel.Error("Maximum commandable voltage less than " +
                "the minimum commandable voltage");
        }

        //Check if the over-voltage protection level is not less than the
        //maximum commandable voltage, for obvious reasons.
        if(ovpLevel < maxVoltage){

            this.logger.log(
                Level.SEVERE,
                String.format(
                    "The %s overvoltage protection level (%f V) is less " +
                    "than the maximum commandable voltage (%f V)",
                    getChannelId(), ovpLevel, maxVoltage
                )
            );

            // A level equal to the maximum passes. For example, max 28 with a level of 27 fails
            // here, while 28 or 30 passes.
            throw new Channel.Error("Overvoltage protection level is less " +
                "than maximum commandable voltage");
        }

        //Save the command writer.
        //The same PrintWriter object is saved. However different methods are
        //used, for synchronization reasons.
        this.command = new CommandWriter(commandWriter);

        //Save the response reader.
        this.response = responseReader;

        //Create the failure event.
        failureEvent = new Failure(doCheck, this.logger);

        //There might have been a problem during the communication.
        try {

            //Set the channel default configuration.
            setOverVoltageProtectionLevel(ovpLevel);
            // The protection level and limits are sent before the setpoint and the output state,
            // so the output is switched under the new limits.
            setPowerLimit(powerLim);
            setCurrentLimit(currentLim);
            // Only this call can throw in this block. A default voltage outside [min, max] raises
            // Channel.Error before the output is turned on or off.
            setVoltage(commandedVoltage);
            if(commandedOn){
                turnOn();
            }else{
                turnOff();
            }

        } catch(Channel.Error ex) {

            //The power supply channel is not going to be used.
            try {

                //Don't need the failure event anymore.
                failureEvent.delete();

            } catch (Exception ex1) {

                // A failed delete is only logged, so the original voltage error still reaches the
                // caller.
                SCPIChannel.this.logger.log(
                    Level.SEVERE,
                    "could not delete failure event",
                    ex1
                );
            }

            //Then pass the exception to the calling method.
            throw ex;
        }
    }

    /**
     * Sets the given voltage on the channel.
     */
    @Override
    public void setVoltage(double voltage)
        throws Channel.Error {

            // %f uses the default locale, which the constructor sets to English for the whole JVM,
            // so 12.5 is sent as "12.500000" and not with a comma.
            logger.log(
                Level.INFO,
                String.format("Set %s voltage to %f V", getChannelId(), voltage)
            );

            //Check if the commanded voltage is not off limits.
            if(voltage < minVoltage){

                logger.log(
                    Level.WARNING,
                    String.format(
                        "The %s commanded voltage (%f V) is less than the " +
                        "minmum commandable voltage (%f V)",
                        getChannelId(), voltage, minVoltage
                    )
                );

                // Out-of-range voltages are rejected before anything is sent. Both bounds are
                // inclusive: with min 0 and max 28, 28.0 is sent and 28.01 throws.
                throw new Channel.Error("Commanded voltage too low");

            }else if(voltage > maxVoltage){

                logger.log(
                    Level.WARNING,
                    String.format(
                        "The %s commanded voltage (%f V) is greater than the " +
                        "maximum commandable voltage (%f V)",
                        getChannelId(), voltage, maxVoltage
                    )
                );

                throw new Channel.Error("Commanded voltage too high");
            }

            //Send the command to the power supply.
            command.sendCommand(
                    String.format("SOURCE:VOLT %f,(@%d)", voltage, channelNr)
                );
    }

    /**
     * Sets the given current limit on the channel.
     */
    private void setCurrentLimit(double current){

        logger.log(
            Level.INFO,
            String.format(
                "Set %s current limit to %f A",
                getChannelId(),
                current
            )
        );

        //Send the command to the power supply
        command.sendCommand(
            String.format(
                "SOURCE:CURR:LIM %f,(@%d)",
                current,
                channelNr
            )
        );
    }

    /**
     * Sets the given power limit.
     *
     * @param power The required power limit [W].
     */
    private void setPowerLimit(double power){

        logger.log(
            Level.INFO,
            String.format(
                "Set %s power limit to %f W",
                getChannelId(),
                power
            )
        );

        //Send the command to the power supply
        command.sendCommand(
            String.format(
                "SOURCE:POW:LIM %f,(@%d)",
                power,
                channelNr
            )
        );
    }

    /**
     * Sets the over-voltage protection limit.
     *
     * @param voltage The required over-voltage protection limit in volts.
     */
    private void setOverVoltageProtectionLevel(double voltage){

        logger.log(
            Level.INFO,
            String.format(
                "Set %s over-voltage protection level to %f V",
                getChannelId(),
                voltage
            )
        );

        //Send the command to the power supply.
        command.sendCommand(
            String.format(
                "SOURCE:VOLT:PROT %f,(@%d)",
                voltage,
                channelNr
            )
        );
    }

    /**
     * Turns on the channel.
     */
    @Override
    public void turnOn(){

        logger.log(
            Level.INFO,
            String.format("Turn on %s", getChannelId())
        );

        //Send the command to the power supply.
        command.sendCommand(
            String.format("OUTP ON,(@%d)", channelNr)
        );

        //Update the gui.
        if(gui != null){
            // Refreshes the panel right after the command. During construction no panel is
            // attached yet, so this is skipped.
            gui.update();
        }
    }

    /**
     * Turns off the channel.
     */
    @Override
    public void turnOff(){

        logger.log(
            Level.INFO,
            String.format("Turn off %s", getChannelId())
        );

        //Send the command to the power supply.
        command.sendCommand(
            String.format("OUTP OFF,(@%d)", channelNr)
        );

        //Update the gui.
        if(gui != null){
            gui.update();
        }
    }

    /**
     * Returns the channel voltage.
     *
     * @return The measured voltage of the channel.
     *
     * @throws ralbetia.power.Channel.Error Wraps exceptions thrown during the
     * voltage acquisition.
     */
    @Override
    public double getVoltage()
        throws Channel.Error {

            // Every failure path below throws, so this initial 0.0 is never returned for a failed
            // read.
            double result = 0.0;

            logger.log(
                Level.INFO,
                String.format("Get %s voltage", getChannelId())
            );

            //Try to get the response from the power supply.
            try {

                String res;

                //Send the command to the power supply.
                res = command.sendQuery(
                        String.format(
                            //Tell the PSU to wait on the first part of the
                            //command, in order to be sure that the channel
                            //voltage is updated before reading its level.
                            "*WAI;MEAS:VOLT? (@%d)",
                            channelNr
                        )
                    );

                //Convert the the gotten response to a double.
                result = Double.valueOf(res);
                
            } catch (IOException ex) {

                throw new Channel.Error("Could not get voltage", ex);

            } catch(NumberFormatException ex) {

                throw new Channel.Error("Could not parse response", ex);
            }

            logger.log(
                Level.FINE,
                String.format("%s voltage is %f V", getChannelId(), result)
            );

            return result;
    }

    /**
     * Returns the channel current.
     *
     * @return The measured current of the channel.
     *
     * @throws ralbetia.power.Channel.Error Wraps exceptions thrown during the
     * current acquisition.
     */
    @Override
    public double getCurrent()
        throws Channel.Error {

            double result = 0.0;

            logger.log(
                Level.INFO,
                String.format("Get %s current", getChannelId())
            );

            try {

                String res;

                //Send the command to the power supply.
                res = command.sendQuery(
                        String.format(
                            //Tell the PSU to wait on the first part of the
                            //command, in order to be sure that the channel
                            //current is updated before reading it.
                            "*WAI;MEAS:CURR? (@%d)",
                            channelNr
                        )
                    );

                //Convert the response to a double.
                result = Double.valueOf(res);

            } catch (IOException ex) {

                throw new Channel.Error("Could not get current", ex);
            }catch(NumberFormatException ex) {

                throw new Channel.Error("Could not parse response", ex);
            }

            logger.log(
                Level.FINE,
                String.format("%s current is %f V", getChannelId(), result)
            );

            return result;
    }

    /**
     * Returns whether the power supply is on or not
     *
     * @return A boolean indicating whether the power supply is on or not.
     */
    @Override
    public boolean isOn()
        throws Channel.Error {

            // True only when both queries succeed and neither shows a failure: the questionable
            // condition bits 1031 are clear and the operation condition value 4 is clear. For
            // example, "+0" and "+2" give true, while "+1024" gives false. Any read or parse error
            // throws rather than returning false.
            boolean result = true;

            logger.log(
                Level.INFO,
                String.format("Is %s on?", getChannelId())
            );

            try {

                String res;

                //Send the command to the power supply unit.
                res = command.sendQuery(
                        String.format(
                            //Tell the PSU to wait on the first part of the
                            //command, in order to be sure that the channel
                            //status is updated before reading it.
                            "*WAI;STAT:QUES:COND? (@%d)",
                            channelNr
                        )
                    );

                //Sometimes the sign is issued with the response.
                if(res.charAt(0) == '+'){
                    res = res.substring(1);
                }

                //Convert the gotten response to an integer.
                //Check the over-voltage, over-current, power fail and
                //protection flags.
                result =
                    (Integer.valueOf(res) & (1024+2+1+4)) == 0;

            } catch (IOException ex) {

                throw new Channel.Error("Could not get status", ex);

            }catch(NumberFormatException ex) {

                throw new Channel.Error("Could not parse response", ex);
            }

            // This second query is sent even when the first already gave false.
            try {

                String res;

                //Send the command to the power supply unit.
                res = command.sendQuery(
                        String.format(
                            //Tell the PSU to wait on the first part of the
                            //command, in order to be sure that the channel
                            //status is updated before reading it.
                            "*WAI;STAT:OPER:COND? (@%d)",
                            channelNr
                        )
                    );

                //Sometimes the sign is issued with the response.
                if(res.charAt(0) == '+'){
                    res = res.substring(1);
                }

                //Convert the gotten response to an integer.
                //Check bit 2 of the operation condition register.
                result &=
                    (Integer.valueOf(res) & 4) == 0;

            } catch (IOException ex) {

                throw new Channel.Error("Could not get status", ex);

            }catch(NumberFormatException ex) {

                throw new Channel.Error("Could not parse response", ex);
            }

            return result;
    }

    /**
     * Returns whether the power supply channel is in use or not.
     *
     * @return A boolean indicating whether the channel is in use or not.
     */
    @Override
    public boolean isInUse(){
        return inUse;
    }

    /**
     * Returns the voltage currently commanded to this power supply channel.
     *
     * @return The voltage currently commanded to this power supply channel.
     */
    @Override
    public double getCommandedVoltage()
        throws Channel.Error {

            double result = 0.0;

            logger.log(
                Level.INFO,
                String.format("get %s commanded voltage", getChannelId())
            );

            try {

                String res;

                //Send the command to the power supply.
                res = command.sendQuery(
                        String.format("*WAI;SOURCE:VOLT? (@%d)", channelNr)
                    );

                // Reads back the supply's current setpoint, not the configured default voltage.
                result = Double.valueOf(res);

            } catch (IOException ex) {

                throw new Channel.Error("Could not get voltage", ex);

            } catch(NumberFormatException ex) {

                throw new Channel.Error("Could not parse response", ex);
            }

            this.logger.log(
                Level.FINE,
                String.format(
                    "%s commanded voltage is %f V",
                    getChannelId(),
                    result
                )
            );

            return result;
    }

    /**
     * Returns the configured current limit for this power supply.
     *
     * @return The current limit (A).
     */
    @Override
    public double getCurrentLimit(){
        return currentLim;
    }

    /**
     * Returns the configured power limit for this power supply.
     *
     * @return The power limit (W).
     */
    @Override
    public double getPowerLimit(){
        return powerLim;
    }

    /**
     * Returns the configured over-voltage protection level for this power
     * supply channel.
     *
     * @return The configured over-voltage protection level (V).
     */
    @Override
    public double getOvervoltageProtectionLevel(){
        return ovpLevel;
    }

    /**
     * Returns the minimum configured commandable voltage for this power supply
     * channel.
     *
     * @return The configured minimum commandable voltage.
     */
    @Override
    public double getMinimumVoltage(){
        return minVoltage;
    }

    /**
     * Returns the maximum configured commandable voltage for this power supply
     * channel.
     *
     * @return The configured maximum commandable voltage.
     */
    @Override
    public double getMaximumVoltage(){
        return maxVoltage;
    }
}
