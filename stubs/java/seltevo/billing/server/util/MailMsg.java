/* Stand-in of the host billing server: sends mail through the SMTP server of the server configuration. */
package seltevo.billing.server.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;

public class MailMsg
{
	private final Setup setup;

	public MailMsg( Setup setup )
	{
		this.setup = setup;
	}

	/** Sends the body to "to" (one or more addresses separated by commas) from mail.from via mail.smtp.host:mail.smtp.port. */
	public void sendMessage( String to, String subject, Multipart body )
		throws BGException
	{
		Properties props = new Properties();
		props.put( "mail.smtp.host", setup.get( "mail.smtp.host", "localhost" ) );
		props.put( "mail.smtp.port", setup.get( "mail.smtp.port", "25" ) );
		try
		{
			MimeMessage message = new MimeMessage( Session.getInstance( props ) );
			message.setFrom( new InternetAddress( setup.get( "mail.from", "billing@localhost" ) ) );
			message.setRecipients( Message.RecipientType.TO, InternetAddress.parse( to ) );
			message.setSubject( subject, "UTF-8" );
			message.setContent( body );
			Transport.send( message );
		}
		catch( MessagingException e )
		{
			throw new BGException( e );
		}
	}
}
