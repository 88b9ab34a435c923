/*
 * Encodes two messages with OosObjectEncoder on one embedded channel, joins the outbound buffers
 * into one, and feeds the result to OosObjectDecoder on another channel in two uneven pieces. The
 * decoder must hold back output until a message is complete, then deliver both messages in order
 * with their type, id and content intact.
 */
package de.bellero.adept2.base.communication.netty.serialisation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bellero.adept2.base.communication.netty.common.NettyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Messages between the peers of the Netty (and local) communication: the sender's frames are read back as the same
 * messages, however the bytes are split or joined on the way.
 */
class OosFramingTest
{
	@Test
	void messagesSurviveSplitAndJoinedFrames()
	{
		EmbeddedChannel sender = new EmbeddedChannel(new OosObjectEncoder());
		// The 3000-character string makes the first message longer than the first piece fed to the
		// receiver.
		sender.writeOutbound(new NettyMessage<>((byte) 1, 42L, new ArrayList<>(Arrays.asList("call", "x".repeat(3000)))));
		sender.writeOutbound(new NettyMessage<>(43L, new IllegalStateException("failed")));
		ByteBuf all = Unpooled.buffer();
		// Each outbound buffer is copied into all and then released, since readOutbound hands it
		// over to the caller.
		for (ByteBuf b; (b = sender.readOutbound()) != null;)
		{
			all.writeBytes(b);
			b.release();
		}

		EmbeddedChannel receiver = new EmbeddedChannel(new OosObjectDecoder(1 << 20));
		// the first part ends inside the first message, the second holds its rest and the whole second message
		receiver.writeInbound(all.readRetainedSlice(1000));
		// Nothing comes out yet, because a partial message must not be decoded.
		assertNull(receiver.readInbound());
		receiver.writeInbound(all.readRetainedSlice(all.readableBytes()));
		all.release();

		NettyMessage<?> request = receiver.readInbound();
		assertEquals(1, request.getType());
		assertEquals(42L, request.getID());
		assertEquals(Arrays.asList("call", "x".repeat(3000)), request.getMessage());
		NettyMessage<?> failure = receiver.readInbound();
		// A message built from an id and an exception carries type 3.
		assertEquals(3, failure.getType());
		assertEquals("failed", failure.getException().getMessage());
		assertNull(receiver.readInbound());
	}
}
