import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import merkletree.MerkleTree;

/**
 * Builds SHA-256 Merkle trees of two files and prints which pages are equal.
 * 
 * Usage: java -cp target/classes examples/CompareFiles.java OLD NEW SHARD_SIZE
 */
public class CompareFiles {

	public static void main(String[] args) throws Exception {
		// One digest object is passed to both trees, which are built one after the other.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// Arguments are OLD, NEW, SHARD_SIZE; a non-numeric size throws NumberFormatException
		// before any file is read.
		int shardSize = Integer.parseInt(args[2]);
		MerkleTree oldTree = MerkleTree.createTree(md, shardSize, Files.readAllBytes(Paths.get(args[0])));
		MerkleTree newTree = MerkleTree.createTree(md, shardSize, Files.readAllBytes(Paths.get(args[1])));
		for (MerkleTree tree : new MerkleTree[] { oldTree, newTree }) {
			System.out.println("root " + HexFormat.of().formatHex(tree.getRootHash()) + ", height "
					+ tree.getHeight() + ", leaves " + tree.getLeafCount());
		}
		// Prints the indexes of pages that compare equal between the new file and the old one.
		System.out.println("equal pages: " + newTree.getEqualPageIndexs(oldTree));
		System.out.println("new tree:" + newTree);
	}

}
