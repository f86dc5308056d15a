// Stand-in for org.bukkit.block.Sign (Paper API), written for the DradaLor stand-in host in stubs/.
package org.bukkit.block;

/**
 * The four text lines of a sign block, copied when the state is taken.
 */
public class Sign extends BlockState {
    private final String[] lines;

    public Sign(Block block) {
        super(block);
        this.lines = block.getWorld().getSignLines(block.getX(), block.getY(), block.getZ());
    }

    public String getLine(int index) {
        return lines[index];
    }

    public void setLine(int index, String line) {
        lines[index] = line;
    }

    @Override
    public boolean update() {
        super.update();
        block.getWorld().setSignLines(block.getX(), block.getY(), block.getZ(), lines);
        return true;
    }
}
