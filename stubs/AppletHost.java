/*
 * A plain stand-in for DemoPlayer's host (a browser's Java plug-in or an applet viewer), which does
 * not run here. It gives the applet a stub whose context loads images through Toolkit, shows it in
 * a window of the applet tag's size, calls init() and start(), and stop() when the window closes.
 * After the build: java -cp target/demoplayer-1.0.jar stubs/AppletHost.java WIDTH HEIGHT
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.swing.JFrame;

import com.altetor.sourceglider.tools.demoplayer.DemoPlayer;

public class AppletHost
{
	public static void main(String[] args)
	{
		final DemoPlayer player = new DemoPlayer();
		player.setStub((AppletStub)Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
			new Class[] {AppletStub.class, AppletContext.class}, new InvocationHandler(){
				public Object invoke(Object host, Method method, Object[] args){
					if(method.getName().equals("getImage"))
						return Toolkit.getDefaultToolkit().getImage((URL)args[0]);
					// Every other call, getParameter and getCodeBase among them, gives null here,
					// unlike a real applet host.
					return method.getName().equals("getAppletContext") ? host : null;
				}
			}));
		player.setPreferredSize(new Dimension(Integer.parseInt(args[0]), Integer.parseInt(args[1])));
		JFrame frame = new JFrame("DemoPlayer");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				player.stop();
			}
		});
		frame.add(player);
		frame.pack();
		player.init();
		frame.setVisible(true);
		player.start();
	}
}
