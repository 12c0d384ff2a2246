package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for the order form of the SMS billing service. The real form is outside code
 * that sends a paid SMS, which the host cannot do. This one shows the order with OK and Cancel, and
 * since no SMS is sent, either command answers unpaid. Only a test may call answer(true).
 */
public class OrderForm extends Form implements CommandListener {
    public FormListener listener;

    public OrderForm(MIDlet midlet, Displayable back, String serviceId, String price, String code,
            Object extra, int count, String name, String message, String hotline) {
        super(name);
        append(name);
        append(message);
        addCommand(new Command("OK", Command.OK, 1));
        addCommand(new Command("Cancel", Command.CANCEL, 1));
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        answer(false);
    }

    // Passes the answer to the game
    public void answer(boolean paid) {
        listener.orderDone(paid);
    }
}
