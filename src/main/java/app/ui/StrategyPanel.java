/*
 * Builds and drives a Swing panel for editing a tree of game states: a tree view in a scroll pane,
 * a side column of commit/apply/clear buttons, a gauge chart with a text summary, and a toolbar
 * that opens dialogs for loading and saving trees, bet-size presets, key bindings and per-player
 * ranges. Nearly all state is static and shared through the singleton `instance`, so the static
 * helpers read whichever `StateTree` was installed last. `rebuildTree` and `setTree` replace the
 * tree, clear `Labels.nodeCache` and size the per-player ranges through `initStats`. `initLayout`
 * then rebuilds every child component, creating a default tree first if none exists.
 * `loadSettings` reads the persisted maps and properties and registers a shutdown hook that writes
 * the properties back.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

import app.io.AppDirectory;

/**
 * Root panel whose single shared instance is created during class initialization, so every static
 * helper works on that one object.
 */
public final class StrategyPanel extends JPanel{
	private static final long serialVersionUID = -960481189607459133L;
	/**
	 * Tree currently shown; the static helpers return empty or zero results while it is null.
	 */
	public StateTree treeView;
	private JScrollPane scrollPane=new JScrollPane();
	private JPanel sidePanel=new JPanel();
	/**
	 * Root handed to `StateTree.applyEdits` by `saveTree`; it is static and separate from the root
	 * of `treeView`.
	 */
	public static Labels rootNode=null;
	/**
	 * Bids ticked in the bid checkboxes, kept up to date by `SelectionListListener` and passed to
	 * `StateTree.applyEdits` when the tree is saved.
	 */
	public ArrayList selectedFilters=new ArrayList();
	private JPanel optionsPanel;
	/**
	 * Bid that stands for the custom-amount checkbox; the constructor starts it at `Bid(-1)`.
	 */
	public Bid action;
	public JCheckBox actionBox;
	
	/**
	 * Rendered icons keyed by the colour's RGB value multiplied by `suit + 1`, so each colour/suit
	 * pair is drawn once.
	 */
	private static HashMap iconCache= new HashMap();
	public static JFrame frame;
	/**
	 * Created while the class is still initializing, before the static fields declared below it
	 * have been assigned, so the constructor must not read those fields.
	 */
	public static StrategyPanel instance= new StrategyPanel();
	/**
	 * Selects the range arrays in `getStats` and the value returned by `getSizeMode`; it is
	 * persisted through `settings`.
	 */
	public static int gameType= 0;
	/**
	 * 0 or 1; picks which size rows the preset dialog shows and which of two radio buttons starts
	 * selected; it is persisted through `settings`.
	 */
	public static int viewMode= 0;
	/**
	 * Read only by `buildStackPanel`; the `bettingMode` parameter of `rebuildTree` hides this
	 * field and does not change it.
	 */
	static int bettingMode= 2;
	public static int playerCount= 2;
	/**
	 * Placeholder until `buildToolBar` replaces it; `initStats` enables or disables whichever
	 * button is stored here at that moment.
	 */
	private static JButton bettingButton= new JButton();
	/**
	 * Chip limit fed into new `GameState`s and copied into the root's `baseChips[0]` by `setTree`;
	 * `rebuildTree`, `buildStackPanel` and the stack field's listener all write it.
	 */
	private static int stackLimit=0;
	/**
	 * One range per player for game types 0 and 3; it is reallocated only when the player count
	 * changes.
	 */
	private static HandRange[] primaryStats;
	/**
	 * One `OmahaRange` per player for the other game types; it is allocated together with
	 * `primaryStats`.
	 */
	private static HandRange[] alternateStats;
	public GaugePanel chart;
	/**
	 * Text summary of the chart's model, refreshed by `refreshChart`.
	 */
	private JTextArea infoArea;
	/**
	 * Edge length in pixels of every icon and of the cells in the bid list.
	 */
	public static int cellSize= 20;
	static DefaultTreeCellRenderer treeRenderer= new TreeNodeRenderer();
	/**
	 * Properties read by `loadSettings` and written back by its shutdown hook.
	 */
	public static Properties settings= new Properties();
	/**
	 * Persisted map that also holds the preset table under its own key; `savePresets` writes the
	 * whole map to disk.
	 */
	private static HashMap savedTrees= new HashMap();
	static TreeSelectionListener selectionListener= new TreeSelectionHandler();
	/**
	 * The three filters start with different street flags, set in the static block below.
	 */
	static NodeFilter defaultSettings= new NodeFilter();
	static NodeFilter fullSettings= new NodeFilter();
	static NodeFilter quickSettings= new NodeFilter();
	static
	{
		fullSettings.preflop= true;
		quickSettings.flop= true;
		quickSettings.turn= true;
		quickSettings.river= true;
	}
	private static Color[] palette;
	/**
	 * Untouched filter used as the reference for "not set": when a text field's value equals this
	 * default, the field shows a fixed text instead of the number.
	 */
	private static NodeFilter defaultValues= new NodeFilter();
	/**
	 * Player numbers parsed from the start panel's text field; it becomes null as soon as any
	 * entry fails to parse.
	 */
	static int[] customPlayers;
	/**
	 * Seat that acts first; -1 means automatic, as the field's tooltip states.
	 */
	static int firstToAct= -1;
	/**
	 * Maps a key code to a bid value (both `Integer`, as the key dialog casts them); persisted
	 * when the key dialog closes.
	 */
	static HashMap keyBindings= new HashMap();
	static{
		HashMap loaded= null;
		// Keeps the empty map when nothing could be loaded, so `keyBindings` is never null.
		if((loaded=(HashMap) HoldemEquity.loadObject(FrequencyCounter.unshift40(new char[]{})))!=null)
			keyBindings=loaded;
	}
	/**
	 * Preset name mapped to a list of size arrays; it is filled once by `loadPresets`.
	 */
	private static HashMap presets;

	/**
	 * Returns player `index`'s range from the array that matches the current game type;
	 * `initStats` must already have run with at least `index + 1` players.
	 */
	public static HandRange getStats(int index)
	{
		if(isSpecialMode(gameType))
			return primaryStats[index];
		else
			return alternateStats[index];
	}

	/**
	 * Reads the saved trees first, because `loadPresets` looks its entries up in `savedTrees`. It
	 * then reads the properties file. A missing game-type or view-mode property makes `parseInt`
	 * throw, and the inner catch then skips every property after it. The shutdown hook is
	 * registered whether or not the properties file existed. Anything that escapes is rethrown
	 * unchecked through `sneakyThrow`.
	 */
	public static void loadSettings()
	{
		try{
			final AppDirectory settingsFile;
			if((settingsFile=new AppDirectory(FrequencyCounter.unshift1(new char[]{})))
					.exists())
				savedTrees=(HashMap)HoldemEquity.loadObjectFile(settingsFile);
			loadPresets();
			final AppDirectory propsFile;
			if((propsFile= new AppDirectory(FrequencyCounter.unshift2(new char[]{}))).exists())
			{
				try (final FileInputStream fis= new FileInputStream(propsFile)) {
					settings.load(fis);
					gameType= Integer.parseInt(settings.getProperty(FrequencyCounter.unshift3(new char[]{})));
					viewMode= Integer.parseInt(settings.getProperty(FrequencyCounter.unshift4(new char[]{})));
					String str;
					if((str= settings.getProperty(FrequencyCounter.unshift5(new char[]{})))!= null)
						Settings.rakeRate=Double.parseDouble(str);
					if((str= settings.getProperty(FrequencyCounter.unshift6(new char[]{})))!= null)
						Settings.rakeCap=Integer.parseInt(str);
					// A cache directory is taken from the properties only when it still exists on
					// disk; otherwise the default application directory is used.
					if((str= settings.getProperty(FrequencyCounter.unshift7(new char[]{})))!= null && new File(str).exists())
						SolverEngine.setCacheDir(new File(str));
					else
						SolverEngine.setCacheDir(new AppDirectory(FrequencyCounter.unshift8(new char[]{})));
					Settings.logPath= settings.getProperty(FrequencyCounter.unshift9(new char[]{}));
					if(settings.getProperty(FrequencyCounter.unshift10(new char[]{}))!= null)
						Settings.name= settings.getProperty(FrequencyCounter.unshift11(new char[]{}));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		// The hook runs at JVM exit and copies the live values back into `settings` before storing
		// them. Null log paths and names are not written, so older stored values for them survive.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				settings.setProperty(FrequencyCounter.unshift12(new char[]{}),Double.toString(Settings.rakeRate));
				settings.setProperty(FrequencyCounter.unshift13(new char[]{}),Settings.rakeCap+"");
				settings.setProperty(FrequencyCounter.unshift14(new char[]{}),gameType+"");
				settings.setProperty(FrequencyCounter.unshift15(new char[]{}),viewMode+"");
				if(Settings.logPath!= null)
					settings.setProperty(FrequencyCounter.unshift16(new char[]{}),Settings.logPath);
				if(Settings.name!= null)
					settings.setProperty(FrequencyCounter.unshift17(new char[]{}),Settings.name);
				if(SolverEngine.getCacheDir()!= null)
				    settings.setProperty(FrequencyCounter.unshift18(new char[]{}),SolverEngine.getCacheDir().getAbsolutePath());
				try (final FileOutputStream fos= new FileOutputStream(new AppDirectory(FrequencyCounter.unshift19(new char[]{})))) {
				    settings.store(fos,FrequencyCounter.unshift20(new char[]{}));
				} catch (Exception e) { e.printStackTrace(); }}));
		} catch (Throwable ex) { throw sneakyThrow(ex); }
	}

	/**
	 * Needs `chart` and `infoArea`, which exist only after `initLayout`. It repaints the chart and
	 * then rewrites the text from the chart's current model.
	 */
	public final void refreshChart()
	{
		chart.invalidate();
		chart.revalidate();
		chart.repaint();
		infoArea.setText(MainTabs.describeTree(chart.getModel()));
	}
	/**
	 * Phase of the root state, or 0 while no tree is installed.
	 */
	public static int getRoundIndex()
	{
		if(StrategyPanel.getCurrentNode()==null)
			return 0;
		else
			return StrategyPanel.getCurrentNode().phase;
	}

	/**
	 * Delegates to the root node of the installed tree; it returns 0 while no tree exists.
	 */
	public static long lookupNodeValue(int first, int second, int third)
	{
		if(instance.treeView==null)
			return 0L;
		final Labels root=(Labels) instance.treeView.getModel().getRoot();
		return root.lookupValue(first, second, third);
	}

	public static long getFirstChildValue(int index)
	{
		if(instance.treeView==null)
			return 0L;
		final Labels root=(Labels) instance.treeView.getModel().getRoot();
		return root.firstValue(0);
	}

	public static long getSecondChildValue(int index)
	{
		if(instance.treeView==null)
			return 0L;
		final Labels root;
		if((root=(Labels) instance.treeView.getModel().getRoot())!=null)
			return root.secondValue(0);
		else
			return 0L;
	}

	public static long getThirdChildValue(int index)
	{
		if(instance.treeView==null)
			return 0L;
		final Labels root;
		if((root=(Labels) instance.treeView.getModel().getRoot())!=null)
			return root.thirdValue(0);
		else
			return 0L;
	}

	public static long getTotalValue()
	{
		if(instance.treeView==null)
			return 0L;
		final Labels root;
		if((root=(Labels) instance.treeView.getModel().getRoot())!=null)
			return root.totalValue();
		else
			return 0L;
	}

	/**
	 * Returns the state of the tree's root node, not of the selected node; it is null until a tree
	 * is installed.
	 */
	public static GameState getCurrentNode()
	{
		if(instance.treeView==null)
			return null;
		return ((Labels) instance.treeView.getModel().getRoot()).state;
	}


	/**
	 * Builds the 10-entry palette on first use. Five colours are fixed. Each of the rest is the
	 * point of a coarse RGB grid that lies farthest from its nearest already chosen colour.
	 * Indexes outside 0 to 9 give black.
	 */
	public static Color getPaletteColor(int index)
	{
		if(palette==null)
		{
			palette= new Color[10];
			palette[0]= Color.RED.darker();
			palette[1]= Color.BLUE;
			palette[2]= Color.GREEN.darker();
			palette[3]= Color.YELLOW.darker();
			palette[4]= Color.PINK;
			// each further color is the grid point farthest from all colors picked so far
			for(int i= 5; i< palette.length; i++)
			{
				int newRed= 0;
				int newGreen= 0;
				int newBlue= 0;
				double d,sum;
				int r,g,b;
				double bestSum= 0;
				// Channels run 0, 2, 4 … 234, which gives 118 values each and about 1.64 million
				// grid points per colour.
				final int limit= 235;
				for(r= 0; r< limit; r+= 2)
					for(g= 0; g< limit; g+= 2)
						for(b= 0; b< limit; b+= 2)
						{
							// Starts far above any real RGB distance, which is at most about 442,
							// so the first palette entry always lowers it.
							sum= 2.94192492E08;
							for(int j= 0; j< i; j++)
							{
								if((d=Math.sqrt((palette[j].getRed()-r)*(palette[j].getRed()-r)+(palette[j].getBlue()-b)*(palette[j].getBlue()-b)+(palette[j].getGreen()-g)*(palette[j].getGreen()-g)))<=sum)
									sum= d;
							}
							// The strict comparison keeps the earliest grid point among equally
							// distant ones, so the palette comes out the same on every run.
							if(sum> bestSum)
							{
								newRed= r;
								newGreen= g;
								newBlue= b;
								bestSum= sum;
							}
						}
				palette[i]= new Color(newRed,newGreen,newBlue);
			}
		}

		if(index>=0 && index<palette.length)
			return palette[index];
		else
			return Color.black;
	}

	/**
	 * A negative `value` or a `suit` of 4 or more uses black. Suits below 4 draw a filled square
	 * with a centred glyph; any other suit draws a dot. Results are cached, so a later change to
	 * `cellSize` does not affect icons that are already cached.
	 */
	public static Icon createIcon(int value,int suit)
	{
		final Color color;
		if(value>=0 && suit<4)
			color=getPaletteColor(value);
		else
			color=Color.BLACK;
		// Example: suit 2 gives the key `rgb * 3`, so the same colour with another suit gets its
		// own cache entry.
		final int key=color.getRGB()*(suit+1);
		if(iconCache.containsKey(key))
			return (Icon)iconCache.get(key);
		final BufferedImage img= new BufferedImage(cellSize,cellSize,BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g2= img.createGraphics();
		g2.addRenderingHints(MainTabs.textHints);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		g2.setColor(color);
		if(suit<4)
		{
			g2.fillRect(0,0,cellSize,cellSize);
			g2.setColor(Color.white);
			g2.drawRect(0,0,cellSize,cellSize);
			g2.setColor(Color.white);
			g2.setFont(new Font(FrequencyCounter.unshift21(new char[]{}),Font.BOLD,(int)(18*Launcher.scale)));
			String str;
			if(suit==0)
				str=FrequencyCounter.unshift22(new char[]{});
			else if(suit==1)
				str=FrequencyCounter.unshift23(new char[]{});
			else if(suit==2)
				str=FrequencyCounter.unshift24(new char[]{});
			else if(suit==3)
				str=FrequencyCounter.unshift25(new char[]{});
			else
				str=FrequencyCounter.unshift26(new char[]{});
			// Centres the glyph: half its width to the left of the middle, and a third of the font
			// height below it, which approximates the baseline offset.
			final int width=g2.getFontMetrics(g2.getFont()).stringWidth(str)>>1;
			final int height=g2.getFontMetrics(g2.getFont()).getHeight()/3;

			g2.drawString(str,((cellSize/2)-width),(cellSize/2)+height);
		}
		else
			g2.fillOval(cellSize/4,cellSize/4,cellSize/2, cellSize/2);
		final Icon icon= new ImageIcon(img);
		g2.dispose();
		iconCache.put(key,icon);
		return icon;
	}

	/**
	 * Replaces the tree with a freshly built one. Rounds below 2 are raised to 2 with a stack
	 * limit of 4000; for example `initLayout`'s call `(2,1,null,-1)` becomes round 2. `chart` must
	 * already exist, because the last steps set its model and refresh it.
	 */
	public static void rebuildTree(final int playerCount,int bettingRound, final int[] stacks,int bettingMode)
	{
		StrategyPanel.playerCount = playerCount;
		System.lineSeparator();
		final StrategyPanel panel = StrategyPanel.instance;
		if(bettingRound < 2)
		{
			bettingRound = 2;
			stackLimit = 4000;
		}
        // Old cache entries would point at nodes of the discarded tree, so the cache is emptied
        // before the new nodes are created.
        Labels.nodeCache.clear();
        GameState state;
		if(stacks!=null)
			state=new GameState(stacks, playerCount,bettingRound,stackLimit,
					bettingMode,(byte)0);
		else
			state=new GameState(playerCount,bettingRound,stackLimit);
		// Seeds every per-player limit from the shared defaults; `defaults` must be at least as
		// long as `limits`.
		for(int i=0;i<state.limits.length;i++)
			state.limits[i]=SizeFieldsPanel.defaults[i];
		final Labels root= new Labels(state);
		final StateTree tree= new StateTree(root);
		// Installed before `buildSidePanel`, because the side panel takes its commit and apply
		// buttons from `treeView`.
		StrategyPanel.instance.treeView=tree;
		panel.buildSidePanel();
		
		// Ranges are sized for the new player count before `root.rebuild()` expands the tree.
		initStats(StrategyPanel.playerCount, bettingRound);
		root.rebuild();
		
		tree.expandRow(0);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		panel.scrollPane.setViewportView(tree);
		panel.scrollPane.updateUI();
		panel.treeView=tree;
		StrategyPanel.instance.treeView.reloadModel();
		StrategyPanel.instance.scrollPane.setViewportView(StrategyPanel.instance.treeView);
		StrategyPanel.instance.chart.setModel(StrategyPanel.getCurrentNode());
		StrategyPanel.instance.refreshChart();
  }

	/**
	 * Installs a loaded tree and ignores any tree whose root phase is below 2. `playerCount` is
	 * switched to the tree's count before the dialog, so a cancel has to restore it. The tree is
	 * installed only after a confirm, or when no confirm was asked for.
	 */
	public static void setTree(final StateTree tree,boolean confirmNewTree)
	{
		if(tree.getRootPhase()<2)
			return;
		final int previousCount=playerCount;
		playerCount=tree.getRootPlayerCount();
		if(confirmNewTree)
		{
			final int confirm=JOptionPane.showConfirmDialog(StrategyPanel.frame, buildStackPanel(), FrequencyCounter.unshift28(new char[]{}), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// `OK_OPTION` and `YES_OPTION` share the value 0, so this comparison catches the OK
			// button.
			if(confirm!=JOptionPane.YES_OPTION)
			{
				playerCount=previousCount;
				initStats(previousCount, instance.treeView.getRootPhase());
				return;
			}
			else
			{
				final Labels root=(Labels)tree.getModel().getRoot();
				final GameState rootState=root.state;
				for(int i=0;i<rootState.limits.length;i++)
					rootState.limits[i]=SizeFieldsPanel.defaults[i];
				// `stackLimit` holds whatever the stack field in `buildStackPanel`'s dialog last
				// parsed.
				rootState.baseChips[0]=stackLimit;
				root.applyState();
			}
		}
		instance.treeView=tree;
		instance.buildSidePanel();
		Labels.nodeCache.clear();
		instance.scrollPane.setViewportView(tree);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		final Labels root=(Labels)tree.getModel().getRoot();
		Labels node;
		// Depth-first enumeration visits children before their parents, so each node refreshes
		// after all of its subtree has.
		final Enumeration enumer= root.depthFirstEnumeration();
		while(enumer.hasMoreElements())
		{
			node=(Labels)enumer.nextElement();
			node.refreshState();
		}
		StrategyPanel.initStats(tree.getRootPlayerCount(),tree.getRootPhase());
		// Rebuilds the whole panel, so the toolbar and radio buttons pick up the new root phase.
		instance.initLayout();
		instance.revalidate();
		instance.repaint();
	}

	/**
	 * Enables the betting button from phase 1 on. Both range arrays are reallocated with full
	 * ranges only when they are missing or their length differs. Example: going from 2 to 6
	 * players gives six new full ranges, while 6 to 6 keeps any edits already made.
	 */
	public static void initStats(int playerCount,int phase)
	{
		if(phase>0)
		{
			bettingButton.setEnabled(true);
			if(primaryStats==null||primaryStats.length!=playerCount)
			{
				primaryStats= new HandRange[playerCount];
				// Storing an `OmahaRange[]` in a `HandRange[]` field relies on `OmahaRange` being
				// a `HandRange` subtype.
				alternateStats= new OmahaRange[playerCount];
				for(int i=0;i<primaryStats.length;i++)
				{
					primaryStats[i]= new HandRange();
				    primaryStats[i].fillAll();
				    OmahaRange range=new OmahaRange();
				    Arrays.fill(range.weights, 1.0);
				    alternateStats[i]=range;
				}
			}
		}
		else
			bettingButton.setEnabled(false);
	}

	/**
	 * Joins the array with commas after a fixed prefix; for example `{0,2}` becomes the prefix
	 * followed by `0,2`. A null or empty array gives a fixed text instead.
	 */
	private final static String formatInts(int[] array)
	{
		if(array==null||array.length==0)
			return FrequencyCounter.unshift29(new char[0]);
		final StringBuffer sb= new StringBuffer(FrequencyCounter.unshift30(new char[0])+array[0]);
		for(int i= 1; i< array.length; i++)
			sb.append(","+array[i]);
		return sb.toString();
	}

	/**
	 * Adds one column per filter in the chain that starts at `filter`, recursing through
	 * `filter.next`, and puts the add button after the last column. Every control writes straight
	 * back into its `NodeFilter`. When `rebuild` is set, a filter without a hand-input panel gets
	 * a new one and its ranges are cleared.
	 */
	public static JPanel buildOptionsPanel(final JDialog dialog,final JPanel panel,final NodeFilter filter,boolean rebuild)
	{
		final JPanel mainPanel= new JPanel();
		if(rebuild&&filter.settings==null)
		{
			final HandInputPanel input= new HandInputPanel();
			filter.ranges=null;
			filter.settings=input;
		}
		if(filter.settings!=null)
			mainPanel.add(filter.settings);
		
		final JPanel subPanel= new JPanel();
		subPanel.setLayout(new BoxLayout(subPanel,BoxLayout.Y_AXIS));
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		final JPanel optionsRow0= new JPanel();
		final JCheckBox preflop= new JCheckBox(FrequencyCounter.unshift32(new char[]{}));
		preflop.setSelected(filter.preflop);
		preflop.addChangeListener((event)->
		{
		filter.preflop=preflop.isSelected();
		});
		final JCheckBox flop= new JCheckBox(FrequencyCounter.unshift33(new char[]{}));
		flop.setSelected(filter.flop);
		flop.addChangeListener((event)-> {
				filter.flop=flop.isSelected();} );
		final JCheckBox turn= new JCheckBox(FrequencyCounter.unshift34(new char[]{}));
		turn.setSelected(filter.turn);
		turn.addChangeListener((event)-> {
				filter.turn=turn.isSelected();} );
		final JCheckBox river= new JCheckBox(FrequencyCounter.unshift35(new char[]{}));
		river.setSelected(filter.river);
		river.addChangeListener((event)-> {
				filter.river=river.isSelected();});
		optionsRow0.add(preflop);
		optionsRow0.add(flop);
		optionsRow0.add(turn);
		optionsRow0.add(river);
		subPanel.add(optionsRow0);
		// The listener parses this field into `minStreetCount`; a field that shows the default
		// text leaves the default value unchanged until it is edited.
		final JTextField minChildrenField= new JTextField(filter.minStreetCount==defaultValues.minStreetCount?FrequencyCounter.unshift36(new char[0]):filter.minStreetCount+"");
		minChildrenField.getDocument().addDocumentListener(new DepthFieldListener(minChildrenField, filter));
		final JCheckBox active= new JCheckBox(FrequencyCounter.unshift37(new char[]{}));
		active.setSelected(filter.enabled);
		active.addChangeListener((event)-> {filter.enabled=active.isSelected();});
		final JPanel optionsRow2= new JPanel();
		optionsRow2.add(active);
		subPanel.add(optionsRow2);
		subPanel.add(new LabeledField(FrequencyCounter.unshift38(new char[]{}),minChildrenField,"Do not add calls when x or more players are left to act.",40));
		final JPanel panel2= new JPanel();
		final JCheckBox allIn= new JCheckBox(FrequencyCounter.unshift39(new char[]{}));
		// The listener is attached before `setSelected`, so the initial selection also passes
		// through it whenever it changes the box's state.
		allIn.addChangeListener(new EnabledBoxListener(filter, allIn));
		allIn.setSelected(filter.allIn);
		final JCheckBox smallLimit= new JCheckBox(FrequencyCounter.unshift40(new char[]{}));
		smallLimit.addChangeListener(new OptionBoxListener(filter, smallLimit));
		smallLimit.setSelected(filter.position);
		panel2.add(allIn);
		panel2.add(smallLimit);
		final JTextField seedField= new JTextField(filter.seed==defaultValues.seed?FrequencyCounter.unshift41(new char[0]):filter.seed+"");
		seedField.getDocument().addDocumentListener(new SeedFieldListener(seedField, filter));
		final JTextField excludeField= new JTextField(formatInts(filter.handIndexes));
		// Keeps only the integers in the comma list and drops blanks and bad entries; for example
		// `0,,x,2` stores `[0,2]`.
		final DocumentHandler excludeListener= (event)->{
				String[] strings=excludeField.getText().split(",");
			    gnu.trove.list.array.TIntArrayList	list= new gnu.trove.list.array.TIntArrayList();
				for(String string:strings)
				{
					if(string.length()>0)
						try{
							list.add(Integer.parseInt(string));
						} catch(Exception ex){}
				}
				filter.handIndexes=list.toArray();
		};
		final JTextField includeField= new JTextField(formatInts(filter.comboIndexes));
		final DocumentHandler includeListener= (event)->{
			String[] strings=includeField.getText().split(",");
		    gnu.trove.list.array.TIntArrayList	list= new gnu.trove.list.array.TIntArrayList();
			for(String string:strings)
			{
				if(string.length()>0)
					try{
						list.add(Integer.parseInt(string));
					} catch(Exception ex){}
			}
			filter.comboIndexes=list.toArray();
	    };
		includeField.getDocument().addDocumentListener(includeListener);
		excludeField.getDocument().addDocumentListener(excludeListener);
		subPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift44(new char[]{})));
		subPanel.add(panel2);
		mainPanel.add(subPanel);
		subPanel.add(new LabeledField(FrequencyCounter.unshift45(new char[]{}),excludeField,"Exclude nodes where any of the inputed players acts. Players are inputed as integers, with button as 0, sb as 1, bb as 2... and so on. Example: 0,2 to exclude BTN and BB",120));
		subPanel.add(new LabeledField(FrequencyCounter.unshift46(new char[]{}),includeField,"Exclude nodes where the player count equals any of the inputed integers, separated by commas.",120));
		subPanel.add(new LabeledField(FrequencyCounter.unshift47(new char[]{}),seedField));
		final JTextField minRatio= new JTextField(filter.minRatio==defaultValues.minRatio?FrequencyCounter.unshift48(new char[0]):filter.minRatio+"");
		final DocumentHandler minRatioListener=
	    ((event)->{
			try{
				filter.minRatio= Double.parseDouble(minRatio.getText());
			} catch(Exception ex){ filter.minRatio= Double.MIN_VALUE; }
		});
		final JTextField maxRatio= new JTextField(filter.maxRatio==defaultValues.maxRatio?FrequencyCounter.unshift49(new char[0]):filter.maxRatio+"");
		final DocumentHandler maxRatioListener=
		((event)->{
			try{
				filter.maxRatio= Double.parseDouble(maxRatio.getText());
			} catch(Exception ex){ filter.maxRatio= Double.MAX_VALUE; }});
		minRatio.getDocument().addDocumentListener(minRatioListener);
		maxRatio.getDocument().addDocumentListener(maxRatioListener);
		final JPanel optionsRow3= new JPanel();
		optionsRow3.add(new LabeledField(FrequencyCounter.unshift50(new char[]{}),minRatio,"Do not add bets if stack-to-pot-ratio is less than x.",40));
		optionsRow3.add(new LabeledField("",maxRatio,"Do not add bets if stack-to-pot-ratio is higher than x.",40));
		subPanel.add(optionsRow3);
		final JButton newFilter= new JButton(FrequencyCounter.unshift1(new char[]{}));
		newFilter.setFont(newFilter.getFont().deriveFont(55.0f));
		// Builds a column for a new, empty filter in the same container. The recursive call adds
		// its own add button, so the old button is removed, and the new filter is then linked
		// after this one.
		newFilter.addActionListener((event)->{ final NodeFilter f= new NodeFilter();
			buildOptionsPanel(dialog,panel,f,rebuild);
			panel.remove(newFilter);
			if(panel.getComponentCount()>6)
				panel.setLayout(new GridLayout(0,6));
			filter.append(f);
			panel.invalidate();
			panel.repaint();
			panel.validate();
			panel.revalidate();
			dialog.pack();});
		panel.add(mainPanel);
		if(filter.next!=null)
			buildOptionsPanel(dialog,panel, filter.next,rebuild);
		else
			panel.add(newFilter);
		// Each recursion level sets the layout again, so the outermost call decides. Example:
		// three filters plus the button make four components in one row; seven or more switch to a
		// six-column grid.
		panel.setLayout(new GridLayout(1,0));
		if(panel.getComponentCount()>6)
			panel.setLayout(new GridLayout(0,6));

		return panel;
	}

	/**
	 * Builds the bid-option box that `initLayout` places later. Each checkbox adds or removes its
	 * fixed `Bid` in `selectedFilters`. `action` is still null here, so it always starts as
	 * `Bid(-1)` with the fallback text.
	 */
	public StrategyPanel()
	{
		final JCheckBox bidBoxMinus1= new JCheckBox(FrequencyCounter.unshift15(new char[]{}));
		bidBoxMinus1.addItemListener(new SelectionListListener(new Bid(-1),selectedFilters));
		final JCheckBox bidBox1= new JCheckBox(FrequencyCounter.unshift16(new char[]{}));
		bidBox1.addItemListener(new SelectionListListener(new Bid(1),selectedFilters));
		final JCheckBox bidBox5=new JCheckBox(FrequencyCounter.unshift17(new char[]{}));
		bidBox5.addItemListener(new SelectionListListener(new Bid(5),selectedFilters));
		final JCheckBox bidBox7= new JCheckBox(FrequencyCounter.unshift18(new char[]{}));
		bidBox7.addItemListener(new SelectionListListener(new Bid(7),selectedFilters));
		final JCheckBox bidBox4= new JCheckBox(FrequencyCounter.unshift19(new char[]{}));
		bidBox4.addItemListener(new SelectionListListener(new Bid(4),selectedFilters));
		final JCheckBox bidBox9= new JCheckBox(FrequencyCounter.unshift20(new char[]{}));
		bidBox9.addItemListener(new SelectionListListener(new Bid(9),selectedFilters));
		final JCheckBox bidBox2= new JCheckBox(FrequencyCounter.unshift21(new char[]{}));
		bidBox2.addItemListener(new SelectionListListener(new Bid(2),selectedFilters));
		final JCheckBox bidBox8= new JCheckBox(FrequencyCounter.unshift22(new char[]{}));
		bidBox8.addItemListener(new SelectionListListener(new Bid(8),selectedFilters));
		final JCheckBox bidBox3= new JCheckBox(FrequencyCounter.unshift23(new char[]{}));
		bidBox3.addItemListener(new SelectionListListener(new Bid(3),selectedFilters));
		final JCheckBox bidBox6= new JCheckBox(FrequencyCounter.unshift24(new char[]{}));
		bidBox6.addItemListener(new SelectionListListener(new Bid(6),selectedFilters));
		actionBox= new JCheckBox(FrequencyCounter.unshift25(new char[]{}));
		JTextField actionText;
		if(action!=null&&action.getValue()>0)
			actionText= new JTextField(FrequencyCounter.unshift26(new char[0])+(action.getValue()-Bid.threshold));
		else
		{
			action=new Bid(-1);
			actionText= new JTextField(FrequencyCounter.unshift27(new char[0]));
		}
		actionText.setColumns(3);
		actionText.getDocument().addDocumentListener(new BidFieldListener(this, actionText));
		actionBox.setRolloverEnabled(false);
		final JPanel span=new JPanel();
		span.add(actionBox);
		span.add(actionText);
		final JPanel bets= new JPanel();
		bets.setLayout(new BoxLayout(bets,BoxLayout.Y_AXIS));
		final JPanel firstRow= new JPanel();
		final JPanel secondRow= new JPanel();
		firstRow.add(bidBox7);
		firstRow.add(bidBox4);
		firstRow.add(bidBox9);
		firstRow.add(bidBox2);
		firstRow.add(bidBox8);
		secondRow.add(bidBoxMinus1);
		secondRow.add(bidBox3);
		secondRow.add(bidBox1);
		secondRow.add(bidBox5);
		secondRow.add(bidBox6);
		secondRow.add(span);
		bets.add(firstRow);
		bets.add(secondRow);
		bets.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift28(new char[]{})));
		optionsPanel= bets;
	}

	/**
	 * Opens a new window with one range editor per player of the installed tree, in two rows when
	 * there are more than 3 players. A tree and initialized ranges are required.
	 */
	public static void showStatsWindow()
	{
		final JFrame frame= new JFrame(FrequencyCounter.unshift10(new char[]{}));
		final JPanel ranges= new JPanel();
		if(instance.treeView.getRootPlayerCount()>3)
			ranges.setLayout(new GridLayout(2,0));
		for(int i= 0; i< instance.treeView.getRootPlayerCount(); i++)
		{
			JPanel panel;
			// Omaha ranges need the weight-based input panel; other ranges use the grid editor.
			if(StrategyPanel.getStats(i) instanceof OmahaRange)
			{
				RangeInputPanel rangePanel;
				(rangePanel= new RangeInputPanel(((OmahaRange)StrategyPanel.getStats(i)))).setBorder(BorderFactory.createTitledBorder(SizeFieldsPanel.labelFor(playerCount,i)));
				panel=rangePanel;
			}
			else
			{
				RangeEditor editor;
				(editor= new RangeEditor(true)).grid.setRange(StrategyPanel.getStats(i));
				editor.setOpaque(true);
				editor.setBorder(BorderFactory.createTitledBorder(SizeFieldsPanel.labelFor(playerCount,i)));
				panel=editor;
			}
			ranges.add(panel);
		}
		ranges.setOpaque(true);
		frame.setContentPane(ranges);
		frame.setLocation(200,200);
		frame.setIconImages(ImageAssets.images);
		frame.pack();
		frame.setVisible(true);
	}

	public static void saveTree()
	{
		StateTree.applyEdits(rootNode, instance.selectedFilters);
	}

	/**
	 * Builds a fresh button column and swaps it into the persistent `sidePanel`, which keeps its
	 * place in the layout. `treeView` must be set.
	 */
	private void buildSidePanel()
	{
		final JPanel sidePanel= new JPanel();
		sidePanel.setLayout(new GridLayout(0,1));
		sidePanel.add(treeView.commitButton);
		sidePanel.add(treeView.applyButton);
		final JButton clear= new JButton(FrequencyCounter.unshift11(new char[]{}));
		sidePanel.add(clear);
		clear.addActionListener((event)-> {
				final Labels root=(Labels)treeView.getModel().getRoot();
				root.clearValues();
				treeView.reloadModel();});
		// A Swing component has only one parent, so adding `clear` again leaves a single copy.
		sidePanel.add(clear);
		this.sidePanel.removeAll();
		this.sidePanel.add(sidePanel);
		this.sidePanel.invalidate();
	}

	/**
	 * Discards all child components and rebuilds them. On the first call there is no tree yet, so
	 * the chart model starts as null and `rebuildTree` then creates a default tree and sets the
	 * model. The toolbar is built after that, because it reads the root phase.
	 */
	public final void initLayout()
	{
		this.removeAll();
		chart= new GaugePanel();
		infoArea= new JTextArea(FrequencyCounter.unshift12(new char[0]));
		infoArea.setFont(new JLabel().getFont());
		chart.setModel(getCurrentNode());
		// Five identical placeholder cards for the chart.
		chart.cards= new Card[]{new Card(15,6),new Card(15,6),new Card(15,6),new Card(15,6),new Card(15,6),};
		final JPanel mainPanel= new JPanel(new BorderLayout());
		scrollPane.setPreferredSize(new Dimension((int)(500*Launcher.scale),(int)(600*Launcher.scale)));
		if(treeView==null)
			rebuildTree(2,1,null,-1);
		buildSidePanel();
		mainPanel.add(sidePanel, BorderLayout.WEST);
		mainPanel.add(scrollPane, BorderLayout.CENTER);
		scrollPane.setViewportView(treeView);
		scrollPane.updateUI();
		final JPanel controlPanel= new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
		controlPanel.add(optionsPanel);
		final ButtonGroup group= new ButtonGroup();
		final JButton applyButton= new JButton(FrequencyCounter.unshift13(new char[]{}));
		if(applyButton.getText().length()>0)
			applyButton.setDisplayedMnemonicIndex(0);
		applyButton.addActionListener(new ApplyListener(this));
		final JButton removeButton= new JButton(FrequencyCounter.unshift14(new char[]{}));
		removeButton.addActionListener(new RemoveNodeAction(this));	
		final JPanel buttonPanel= new JPanel();
		buttonPanel.add(applyButton);
		buttonPanel.add(removeButton);
		controlPanel.add(buttonPanel);
		final JPanel box= new JPanel();
		box.setLayout(new BorderLayout());
		box.add(chart, BorderLayout.NORTH);
		final JScrollPane infoPane= new JScrollPane(infoArea);
		box.add(infoPane,BorderLayout.CENTER);
		box.add(controlPanel,BorderLayout.SOUTH);
		this.setLayout(new BorderLayout());
		this.add(buildToolBar(), BorderLayout.NORTH);
		this.add(mainPanel, BorderLayout.CENTER);
		this.add(box, BorderLayout.EAST);
	}

	/**
	 * Builds the game-mode, view, phase and player-count controls. It reads the root phase, so a
	 * tree must be installed.
	 */
	public final JPanel buildRadioPanel()
	{
		final JPanel optPanel= new JPanel();
		final JPanel modePanel= new JPanel();
		modePanel.add(MainTabs.createModeBox());
		modePanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift2(new char[]{})));
		optPanel.add(modePanel);
		final JRadioButton viewButton0= new JRadioButton(FrequencyCounter.unshift3(new char[]{}));
		final JRadioButton viewButton1= new JRadioButton(FrequencyCounter.unshift4(new char[]{}));
		final ButtonGroup viewGroup= new ButtonGroup();
		viewGroup.add(viewButton0);
		viewGroup.add(viewButton1);
		viewButton0.addItemListener((event)-> {
				StrategyPanel.viewMode=0;});
		viewButton1.addItemListener((event)-> {
				StrategyPanel.viewMode=1;
		});
		if(viewMode==0)
			viewButton0.setSelected(true);
		else if(viewMode==1)
			viewButton1.setSelected(true);
		final JPanel viewPanel= new JPanel();
		viewPanel.add(viewButton0);
		viewPanel.add(viewButton1);
		viewPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift6(new char[]{})));
		optPanel.add(viewPanel);
		final JRadioButton firstPhaseButton= new JRadioButton(FrequencyCounter.unshift7(new char[]{}));
		final JRadioButton secondPhaseButton= new JRadioButton(FrequencyCounter.unshift8(new char[]{}));
		// Phase 3 selects the second button; 2 and every other phase select the first.
		switch(getCurrentNode().phase)
		{
		case 2:
			firstPhaseButton.setSelected(true);
			break;
		case 3:
			secondPhaseButton.setSelected(true);
			break;
		default:
			firstPhaseButton.setSelected(true);
			break;
		}
		firstPhaseButton.addChangeListener(new RadioModeListener(this,firstPhaseButton));
		secondPhaseButton.addChangeListener(new AltRadioModeListener(this,secondPhaseButton));
		final ButtonGroup phaseGroup= new ButtonGroup();
		final JPanel phasePanel= new JPanel();
		phaseGroup.add(firstPhaseButton);
		phaseGroup.add(secondPhaseButton);
		phasePanel.add(firstPhaseButton);
		phasePanel.add(secondPhaseButton);
		phasePanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift9(new char[]{})));
		optPanel.add(phasePanel);
		final JLabel playerLabel= new JLabel(FrequencyCounter.unshift29(new char[]{}));
		final JTextField numberOfPlayers= new JTextField(FrequencyCounter.unshift30(new char[0])+playerCount);
		numberOfPlayers.getDocument().addDocumentListener(new CountFieldListener(this, numberOfPlayers));
		numberOfPlayers.setColumns(3);
		optPanel.add(playerLabel);
		optPanel.add(numberOfPlayers);
		return optPanel;
	}

	/**
	 * Resets `stackLimit` to 0 or 4000, depending on `bettingMode`, every time it is called. The
	 * field shows thousands and stores the typed value times 1000: 4000 shows as 4, and typing 2.5
	 * stores 2500. Text that cannot be parsed leaves the last value.
	 */
	public static JPanel buildStackPanel()
	{
		final JPanel topPanel= new JPanel();
		final String message;
		if(bettingMode==0)
		{
			message= FrequencyCounter.unshift31(new char[]{});
			stackLimit= 0;
		}
		else
		{
			message= FrequencyCounter.unshift32(new char[]{});
			stackLimit= 4000;
		}
		final JLabel limitLabel= new JLabel(message);
		final JTextField limitField= new JTextField(FrequencyCounter.unshift33(new char[0])+(stackLimit/1000));
		final DocumentHandler fieldListener=
		((event)->{
				try{
					stackLimit= (int)Math.round(Double.parseDouble(limitField.getText())*1000);
				} catch(Exception ex){}});
		limitField.getDocument().addDocumentListener(fieldListener);
		limitField.setColumns(3);
		final JPanel bettingPanel= new JPanel();
		bettingPanel.add(limitLabel);
		bettingPanel.add(limitField);		
		topPanel.add(bettingPanel);
		topPanel.add(new SizeFieldsPanel(false));
		return topPanel;
	}

	/**
	 * Resets `customPlayers` to `{10,20}` each time. Any entry that fails to parse sets it to null
	 * rather than keeping the entries before it.
	 */
	public static JPanel buildStartPanel()
	{
		final JPanel startPanel= new JPanel();
		final JPanel panel= new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift34(new char[]{})));
		final JTextField edit= new JTextField(FrequencyCounter.unshift35(new char[]{}));
		edit.setColumns(10);
		customPlayers=new int[]{10,20};
		final DocumentHandler editListener= ((event)->{
				final String value= edit.getText().replaceAll(FrequencyCounter.unshift36(new char[]{}), "");
				final String[] values= FrequencyCounter.split(value, FrequencyCounter.unshift37(new char[]{}));
				customPlayers= new int[values.length];
				int i= 0;
				try{
					for(; i< values.length; i++)
						customPlayers[i]=Integer.parseInt(values[i]);
				} catch(Exception ex){ customPlayers= null; }
		});
		edit.getDocument().addDocumentListener(editListener);
		panel.add(edit);
		
		startPanel.add(panel);
		// This local field hides the static `firstToAct`, so the listener has to qualify the
		// static one. Text that cannot be parsed leaves the old seat.
		final JTextField firstToAct=new JTextField(FrequencyCounter.unshift38(new char[0])+StrategyPanel.firstToAct);
		final DocumentHandler firstToActListener= ((event)->{
		try{
			StrategyPanel.firstToAct=Integer.parseInt(firstToAct.getText());
		}catch(Exception ex){}});
		firstToAct.getDocument().addDocumentListener(firstToActListener);
		startPanel.add(new LabeledField(FrequencyCounter.unshift39(new char[]{}),firstToAct,"First player to act. -1 = automatic, 0 = button, 1 = sb, and so on clockwise."));
		return startPanel;
	}

	/**
	 * Row 0 asks for a custom amount; rows 1 to 9 map to `Bid.allBids[0..8]`. A custom amount is
	 * added to `Bid.threshold`, or to 40000 when it ends in `%`; for example "50%" gives
	 * `Bid(40050)`. Cancel, an empty entry, a non-number or no selection returns null.
	 */
	public static Bid chooseAction()
	{
		final DefaultListModel model= new DefaultListModel();
		final JList list= new JList(model);
		list.setOpaque(false);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFixedCellHeight(cellSize);
		list.setFixedCellWidth(cellSize*5);
		model.addElement(FrequencyCounter.unshift42(new char[]{}));
		for(int i=0;i<9;i++)
				model.addElement(Bid.describeBid(Bid.allBids[i]));
		final JPanel panel= new JPanel();
		panel.add(list);
		final int showOptionValue;
		if((showOptionValue=JOptionPane.showConfirmDialog(StrategyPanel.frame, panel, FrequencyCounter.unshift43(new char[]{}), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))==JOptionPane.YES_OPTION)
		{
			final int index;
			if((index=list.getSelectedIndex())==0)
			{
				String str;
				str=JOptionPane.showInputDialog(FrequencyCounter.unshift44(new char[]{}));
				if(str==null||str.length()==0)
					return null;
				int val= Bid.threshold;
				if(str.charAt(str.length()-1)=='%')
				{
					str=str.substring(0, str.length()-1);
					val= 40000;
				}
				try{
					return new Bid(val+new Integer(str).intValue());
				} catch(NumberFormatException ex){ return null; }
			}
			else if(index>0)
				return Bid.allBids[index-1];
		}
		return null;
	}

	/**
	 * Key captured while `promptInteger`'s dialog is open; it is cleared at the start of every
	 * prompt.
	 */
	static Integer pressedKey=null;

	/**
	 * The dispatcher is registered only while the modal dialog blocks in `setVisible`, then
	 * removed. The method returns the value `pressedKey` holds when the dialog closes with OK;
	 * closing or cancelling returns null.
	 */
	public static Integer promptInteger()
	{
		pressedKey=null;
		final JPanel messagePanel= new JPanel();
		final JLabel label= new JLabel(FrequencyCounter.unshift45(new char[]{}));
		messagePanel.add(label);
		final JOptionPane optionPane=new JOptionPane(messagePanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		final JDialog dialog= optionPane.createDialog(null, FrequencyCounter.unshift46(new char[]{}));
		final KeyboardFocusManager manager=KeyboardFocusManager.getCurrentKeyboardFocusManager();
		final KeyCaptureDispatcher dispatcher= new KeyCaptureDispatcher(label);
		manager.addKeyEventDispatcher(dispatcher);
		dialog.setVisible(true);
		manager.removeKeyEventDispatcher(dispatcher);
		final Object response;
		if((response=optionPane.getValue()) instanceof Integer && (Integer)response==JOptionPane.YES_OPTION)
			return pressedKey;
		else
			return null;
	}

	/**
	 * Stores the whole preset map in `savedTrees` and writes that entire map to disk. Errors are
	 * printed, not thrown.
	 */
	private static void savePresets()
	{
		if(presets==null)
			return;
		if(savedTrees==null)
			savedTrees=new HashMap();
		savedTrees.put(FrequencyCounter.unshift47(new char[]{}), presets);
		try{
			HoldemEquity.saveObjectFile(new AppDirectory(FrequencyCounter.unshift48(new char[]{})), savedTrees);
		}catch(final Exception ex){ex.printStackTrace();}
	}

	/**
	 * Runs only once, because a non-null `presets` returns at once. Saved size lists win over the
	 * built-in defaults: one 16-value array followed by three empty ones. Named presets saved
	 * earlier are merged in last and replace entries with the same name.
	 */
	private static void loadPresets()
	{
		if(presets!=null)
			return;
		presets=new HashMap();
		final ArrayList sizeLists;
		if(savedTrees!=null&&savedTrees.containsKey(FrequencyCounter.unshift49(new char[]{})))
		{
			sizeLists=(ArrayList)savedTrees.get(FrequencyCounter.unshift50(new char[]{}));
			presets.put(FrequencyCounter.unshift1(new char[]{}),sizeLists);
		}
		else
		{
			sizeLists=new ArrayList<int[]>();
			sizeLists.add(new int[]{1300,800,700,700,0,0,0,0,2600,1300,1100,900,0,0,0,0});
			sizeLists.add(new int[0]);
			sizeLists.add(new int[0]);
			sizeLists.add(new int[0]);
		}
		presets.put(FrequencyCounter.unshift2(new char[]{}),sizeLists);
		Labels.loadPreset(FrequencyCounter.unshift3(new char[]{}),sizeLists);
		if(savedTrees!=null&&savedTrees.containsKey(FrequencyCounter.unshift4(new char[]{})))
		{
			HashMap map=(HashMap)savedTrees.get(FrequencyCounter.unshift5(new char[]{}));
			presets.putAll(map);
		}
	}

	/**
	 * Shows the size arrays for the current view mode: first, second and third in mode 0, or third
	 * and fourth in mode 1. The mode button and a preset change replace this panel's contents with
	 * a newly built copy of it.
	 */
	private JPanel buildPresetPanel()
	{
		final JPanel panel= new JPanel(new GridLayout(3,1));
		loadPresets();
		if(viewMode==0)
		{
			JPanel dialogPanel= buildCardPanel(viewMode, Labels.firstSizes);
			dialogPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift6(new char[]{})));
			dialogPanel.setToolTipText(FrequencyCounter.unshift7(new char[]{}));
			panel.add(dialogPanel);
			dialogPanel= buildCardPanel(viewMode, Labels.secondSizes);
			dialogPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift8(new char[]{})));
			dialogPanel.setToolTipText(FrequencyCounter.unshift9(new char[]{}));
			panel.add(dialogPanel);
		}
		JPanel dialogPanel= buildCardPanel(viewMode, Labels.thirdSizes);
		dialogPanel.setToolTipText(FrequencyCounter.unshift10(new char[]{}));
		dialogPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift11(new char[]{})));
		panel.add(dialogPanel);
		if(viewMode!=0)
		{
			dialogPanel= buildCardPanel(viewMode, Labels.fourthSizes);
			dialogPanel.setBorder(BorderFactory.createTitledBorder(FrequencyCounter.unshift12(new char[]{})));
			dialogPanel.setToolTipText(FrequencyCounter.unshift13(new char[]{}));
			panel.add(dialogPanel);
		}
		final JPanel contain= new JPanel(new BorderLayout());
		final JPanel modePanel= new JPanel();
		final JButton modeButton= new JButton(FrequencyCounter.unshift14(new char[]{})+(viewMode!=0?"no limit":"pot limit"));
		modeButton.addActionListener((event) -> {
			if(viewMode==0)
				viewMode=1;
			else
				viewMode=0;
			contain.removeAll();
			contain.add(buildPresetPanel());
			contain.invalidate();
			contain.revalidate();
			// Reloading the model makes the tree redraw its rows for the new view mode.
			final DefaultTreeModel model=(DefaultTreeModel)treeView.getModel();
			model.reload((TreeNode)model.getRoot());
		});
		final JComboBox presetBox= new JComboBox<String>();
		if(presets!=null)
		{
		for(final Map.Entry entry: (Set<Map.Entry>)presets.entrySet())
			presetBox.addItem((String)entry.getKey());
		// Selection is set before the listener exists, so opening the dialog does not reload the
		// preset.
		presetBox.setSelectedItem(Labels.selectedPreset);
		presetBox.addItemListener((event) -> {
				if(event.getStateChange()==ItemEvent.SELECTED)
				{
					final String key= (String)event.getItem();
					System.lineSeparator();
					Labels.loadPreset(key, (ArrayList)presets.get(key));
					contain.removeAll();
					contain.add(buildPresetPanel());
					contain.invalidate();
					contain.revalidate();
				}
		});
		}
		final JButton addButton= new JButton(FrequencyCounter.unshift15(new char[]{}));
		final JButton removeButton= new JButton(FrequencyCounter.unshift16(new char[]{}));
		addButton.addActionListener((event) -> {
			final String name;
			if((name=JOptionPane.showInputDialog(null, FrequencyCounter.unshift17(new char[0]),"Save as",JOptionPane.PLAIN_MESSAGE))!=null
					&&name.length()>0)
			{
				// Stores a snapshot under the typed name and saves to disk at once; a name already
				// in the map has its value replaced.
				presets.put(name, Labels.currentPreset());
				presetBox.addItem(name);
				savePresets();
			}
		});
		removeButton.addActionListener((event) -> {
			presets.remove((String)presetBox.getSelectedItem());
			savePresets();
			presetBox.removeItemAt(presetBox.getSelectedIndex());
			presetBox.invalidate();
			presetBox.revalidate();
		});
		modePanel.add(modeButton);
		modePanel.add(new JLabel(FrequencyCounter.unshift18(new char[]{})));
		modePanel.add(presetBox);
		modePanel.add(addButton);
		modePanel.add(removeButton);
		
		contain.add(modePanel,BorderLayout.NORTH);
		contain.add(panel, BorderLayout.CENTER);
		contain.add(new JPanel(), BorderLayout.SOUTH);
		return contain;
	}

	/**
	 * Lays out 2 rows by 4 streets of fields that edit `customArray` in place. Any mode above 0
	 * counts as 1. Index = ((2·row + mode) << 2) + street, so mode 0 uses 0–3 and 8–11 and mode 1
	 * uses 4–7 and 12–15; the array therefore needs 16 entries.
	 */
	private static JPanel buildCardPanel(int mode, int[] customArray)
	{
		if(mode>0)
			mode=1;
		final JPanel dialog= new JPanel(new GridLayout(0,4));
		dialog.setPreferredSize(new Dimension((int)(360*Launcher.scale),(int)(140*Launcher.scale)));
		final String[] labels= new String[]{FrequencyCounter.unshift20(new char[]{}),"Flop","Turn","River"};
		for(int j= 0; j< 2; j++)
		{
			final String str;
			if(j==0)
				str=FrequencyCounter.unshift21(new char[]{});
			else
				str="";
			for(int i= 0; i< 4; i++)
			{
				final int index=((2*j+mode)<<2)+i;
				final JTextField field=new JTextField(FrequencyCounter.unshift22(new char[0])+customArray[index]);
				final DocumentHandler fieldListener= (event)->{
					try{
						// Writes straight into the shared size array; text that cannot be parsed
						// keeps the previous number.
						customArray[index]=Integer.parseInt(field.getText());
					} catch(Exception ex){}
				};
				field.getDocument().addDocumentListener(fieldListener);
				dialog.add(new LabeledField(labels[i]+str,field,50));
			}
		}
		return dialog;
	}

	/**
	 * Builds the toolbar and replaces the static `bettingButton`, which starts disabled at phase
	 * 0. The key-binding dialog works on a list copied from the map, and the whole map is saved to
	 * disk once the dialog closes.
	 */
	private JToolBar buildToolBar()
	{		
		final JToolBar toolBar= new JToolBar();
		final JButton open= new JButton(FrequencyCounter.unshift28(new char[]{}));
		open.addActionListener(new LoadTreeListener(this));
		final JButton save= new JButton(FrequencyCounter.unshift39(new char[]{}));
		save.addActionListener(new SaveTreeListener(this));
		final JButton rebuild= new JButton(FrequencyCounter.unshift44(new char[]{}));
		rebuild.addActionListener(new RestartListener(this));
		final JButton keys= new JButton(FrequencyCounter.unshift50(new char[]{}));
		keys.addActionListener((event)->{
				final JPanel dialog= new JPanel(new BorderLayout());
				final List entries= new ArrayList(keyBindings.entrySet());
				final DefaultListModel model=new DefaultListModel();
				final JList list=new JList(model);
				list.setOpaque(false);
				for(final Map.Entry entry: (List<Map.Entry>)entries)
				{
					model.addElement(KeyEvent.getKeyText((Integer)entry.getKey())+FrequencyCounter.unshift23(new char[]{})+Bid.describeValue((Integer)entry.getValue()));
				}
				final JScrollPane listPane =new JScrollPane(list);
				listPane.setPreferredSize(new Dimension(150,200));
				dialog.add(listPane);
				final JButton add= new JButton(FrequencyCounter.unshift24(new char[]{}));
				add.addActionListener(new KeyBindingAddListener(this,entries,model,list));
				final JButton remove= new JButton(FrequencyCounter.unshift26(new char[]{}));
				remove.addActionListener(new KeyBindingRemoveListener(this,list,entries,model));
				final JPanel buttons= new JPanel();
				buttons.add(add);
				buttons.add(remove);
				dialog.add(buttons, BorderLayout.LINE_END);
				JOptionPane.showOptionDialog(StrategyPanel.frame,dialog,FrequencyCounter.unshift27(new char[]{}),JOptionPane.DEFAULT_OPTION,JOptionPane.DEFAULT_OPTION,null,new Object[]{},null);
				try{
					HoldemEquity.saveObjectFile(new AppDirectory(FrequencyCounter.unshift41(new char[]{})),
							keyBindings);
				}catch(final Exception ex){ex.printStackTrace();}
				});
		final JButton markButton= new JButton(FrequencyCounter.unshift1(new char[]{}));
		markButton.addActionListener((event)->{
			JOptionPane.showOptionDialog(StrategyPanel.frame, buildPresetPanel(),FrequencyCounter.unshift19(new char[]{}),JOptionPane.DEFAULT_OPTION,JOptionPane.DEFAULT_OPTION,null,new String[]{},null);});
		bettingButton=new JButton(FrequencyCounter.unshift2(new char[]{}));
		bettingButton.addActionListener(new ConfirmActionListener(this));
		if(getCurrentNode().phase==0)
			bettingButton.setEnabled(false);
		toolBar.add(open);
		toolBar.add(save);
		toolBar.add(rebuild);
		toolBar.add(bettingButton);
		toolBar.add(keys);
		toolBar.add(markButton);
		return toolBar;
	}

	/**
	 * Returns the index array of the node cached for `state`; the state must be a key in
	 * `Labels.nodeCache`. An empty array comes back while there is no tree.
	 */
	public static int[] getNodeValues(final GameState state)
	{
		final Labels node;
		if(instance!=null&&instance.treeView!=null)
		{
			node= (Labels)Labels.nodeCache.get(state);
			return node.indexes;
		}
		else
			return new int[0];
	}

	/**
	 * True when each of the first `playerCount` limits equals `limits[0]`; for example limits
	 * `{3,3,5}` with 3 players gives false. No tree gives false.
	 */
	public static boolean isUniform()
	{
		if(instance==null||instance.treeView==null)
			return false;
		final GameState state=instance.treeView.getRootState();
		for(int i=0;i<state.playerCount;i++)
		{
			System.lineSeparator();
			if(state.limits[i]!=state.limits[0])
				return false;
		}
		return true;
	}

	/**
	 * Same split as `isSpecialMode`: game types 0 and 3 give 2, and every other type gives 4.
	 */
	public static int getSizeMode()
	{
		if(StrategyPanel.gameType!=0&&StrategyPanel.gameType!=3)
			return 4;
		else
			return 2;
	}

	public static boolean isDebug()
	{
		return false;
	}
	/**
	 * True exactly for game types 0 and 3.
	 */
	public static boolean isSpecialMode(final int type)
	{
		if(type!=0&&type!=3)
			return false;
		else
			return true;
	}
	public static boolean isSpecialCurrent()
	{
		return isSpecialMode(gameType);
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to `T` is unchecked and erased, so the original throwable propagates unchanged.
		// The `RuntimeException` return type lets callers write `throw sneakyThrow(ex)`.
		throw (T) thrown;
	}
}
