/*
 * Lets a caller remove a command or switch command handling on and off.
 */
import javax.microedition.lcdui.Command;

public interface CommandRegistry {

    void removeCommand(Command command);

    void setCommandsEnabled(boolean enabled);
}
