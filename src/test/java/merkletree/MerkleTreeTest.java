package merkletree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;

public class MerkleTreeTest {

	private static final int SHARD = 16;

	private static MessageDigest sha256() throws Exception {
		return MessageDigest.getInstance("SHA-256");
	}

	private static byte[] data(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The bytes vary, so shards differ from each other; the cast wraps values above 127.
			data[i] = (byte) (i * 31 + 7);
		}
		return data;
	}

	private static String hex(byte[] digest) {
		// This matches the tree's own format: bracketed, upper-case, comma-separated hex bytes.
		return "[" + HexFormat.ofDelimiter(",").withUpperCase().formatHex(digest) + "]";
	}

	@Test
	public void createTreeHashesEachShardIntoALeaf() throws Exception {
		// The shard count scales with the processor count. With 8 processors this gives 43 shards,
		// several per processor.
		int shards = Runtime.getRuntime().availableProcessors() * 5 + 3;
		// The data is five bytes short, so the last shard holds 11 bytes and its leaf hashes a
		// partial range.
		byte[] data = data(shards * SHARD - 5);
		MerkleTree tree = MerkleTree.createTree(sha256(), SHARD, data);

		assertEquals(shards, tree.getLeafCount());
		List<TreeNode> leafs = tree.getLeafs();
		assertEquals(shards, leafs.size());
		for (int i = 0; i < shards; i++) {
			byte[] shard = Arrays.copyOfRange(data, i * SHARD, Math.min(data.length, (i + 1) * SHARD));
			assertArrayEquals("leaf " + i, sha256().digest(shard), leafs.get(i).digest());
		}

		assertEquals(2, MerkleTree.createTree(sha256(), SHARD, data(2 * SHARD)).getLeafCount());
		MerkleTree single = MerkleTree.createTree(sha256(), SHARD, data(SHARD));
		assertEquals(1, single.getLeafCount());
		assertEquals(1, single.getLeafs().size());
		// Pool threads must be daemons, or they would keep the JVM running after main returns.
		assertTrue(MerkleTree.executorService.submit(() -> Thread.currentThread().isDaemon()).get());
	}

	@Test
	public void rootHashFollowsTheData() throws Exception {
		byte[] data = data(5 * SHARD);
		byte[] hash = MerkleTree.createTree(sha256(), SHARD, data).getRootHash();
		// Using a cloned array shows that the root depends on the contents, not on the array
		// instance.
		assertArrayEquals(hash, MerkleTree.createTree(sha256(), SHARD, data.clone()).getRootHash());

		// One byte inside shard 3 changes, and the change must reach the root.
		data[3 * SHARD + 2]++;
		assertFalse(Arrays.equals(hash, MerkleTree.createTree(sha256(), SHARD, data).getRootHash()));
	}

	@Test
	public void treeOfNullDataIsTheDigestOfNoBytes() throws Exception {
		MerkleTree tree = MerkleTree.createTree(sha256(), SHARD, null);
		assertEquals(0, tree.getHeight());
		assertArrayEquals(sha256().digest(new byte[0]), tree.getRootHash());
		// Null data gives the same root as an empty array.
		assertArrayEquals(tree.getRootHash(), MerkleTree.createTree(sha256(), SHARD, new byte[0]).getRootHash());
	}

	@Test
	public void comparingTreesGivesTheUnchangedPages() throws Exception {
		byte[] data = data(8 * SHARD);
		MerkleTree old = MerkleTree.createTree(sha256(), SHARD, data);
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)),
				MerkleTree.createTree(sha256(), SHARD, data.clone()).getEqualPageIndexs(old));

		// Byte 80 is the first byte of page 5, so only index 5 drops out.
		data[5 * SHARD]++;
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 6, 7)),
				MerkleTree.createTree(sha256(), SHARD, data).getEqualPageIndexs(old));
	}

	@Test
	public void comparingWithNoTreeGivesNoPages() throws Exception {
		assertTrue(MerkleTree.createTree(sha256(), SHARD, data(SHARD)).getEqualPageIndexs(null).isEmpty());
	}

	@Test
	public void comparingDifferentSingleShardTreesGivesNoPages() throws Exception {
		byte[] data = data(SHARD);
		MerkleTree old = MerkleTree.createTree(sha256(), SHARD, data.clone());
		data[0]++;
		// With one shard the differing leaf is also the root, so the result is empty, not even
		// index 0.
		assertTrue(MerkleTree.createTree(sha256(), SHARD, data).getEqualPageIndexs(old).isEmpty());
	}

	@Test
	public void treeReadBackHasTheSameRootHash() throws Exception {
		MerkleTree tree = MerkleTree.createTree(sha256(), SHARD, data(3 * SHARD));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(tree);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertArrayEquals(tree.getRootHash(), ((MerkleTree) in.readObject()).getRootHash());
		}
	}

	@Test
	public void toStringPrintsEachLevelInHex() throws Exception {
		MerkleTree tree = MerkleTree.createTree(sha256(), SHARD, data(4 * SHARD));
		List<TreeNode> leafs = tree.getLeafs();
		String[] lines = tree.toString().split("\n");

		// Four leaves give height 2: lines[0] is not checked, then one line per level from root to
		// leaves, each entry written as "height : [HEX] ".
		assertEquals(4, lines.length);
		assertEquals("2 : " + hex(tree.getRootHash()) + " ", lines[1]);
		assertEquals(2, lines[2].split("1 : ").length - 1);
		assertEquals("0 : " + hex(leafs.get(0).digest()) + " 0 : " + hex(leafs.get(1).digest()) + " 0 : "
				+ hex(leafs.get(2).digest()) + " 0 : " + hex(leafs.get(3).digest()) + " ", lines[3]);
	}

}
