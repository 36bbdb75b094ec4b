import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.gui.StackWindow;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Finds the maxima of the binarised maximum projection and follows each one's connected region
 * through the slices. Each filtration is saved as D<d>.tif, and the number of filtrations each
 * maximum persists in is plotted as a barcode.
 */
public class NeuronPersistentJ_v1 implements PlugIn {

	private ImagePlus imp;
	private ImageStack stack;
	private ImagePlus[] image;
	private ImagePlus resultImage;
	private int nconex=0;
	private int nfiltrac=0;
	private StackWindow swin;
	private ArrayList<Integer> cX;
	private ArrayList<Integer> cY;
	private int x[];
	private int dx[];
	private int y[];
	private int dy[];
	private int pp[]; //number of points persisting in each tracing
	private ImagePlus slice;
	private int D=0; //tracings at distance d from the soma
	private ImagePlus maxImg;

	private JFileChooser chooser; 	//file chooser.
	private StartDialog startDialog = new StartDialog();
	
	
	private void gainFocus(Thread cu, ImagePlus imp) {
		gainFocus(cu, imp, 1);
	}
	
	/**
	 * Moves to slice i whenever the image has that slice, otherwise keeps the current
	 * slice, then makes imp the active image for thread cu so that the following IJ.run calls act
	 * on it.
	 */
	private void gainFocus(Thread cu, ImagePlus imp, int i) {
		if(imp.getNSlices()>=i){
			imp.setSlice(i);}
		WindowManager.setWindow(imp.getWindow());
		WindowManager.setTempCurrentImage(cu, imp);
	}
	
	public void run(String arg) {
		Thread cu=Thread.currentThread();
		int[] wList = WindowManager.getIDList();
		if (wList==null) { //if there is no image
			IJ.error("No images are open.");
			return;
		}
		GenericDialog gdG = new GenericDialog("Choose a directory...");
		gdG.add(startDialog);
		gdG.addMessage("");
		gdG.showDialog();
		if(gdG.wasCanceled())
			return;
		String path = startDialog.getTxtPath();
		int i;
		int count=0;
		image=new ImagePlus[wList.length];
		for (i=0; i<wList.length; i++) {
			imp = WindowManager.getImage(wList[i]);
			// Only multi-slice images are collected.
			if(imp.getStackSize()!=1) //if they are neuron stacks, i.e no only one image
				image[count++]=imp;
		}
		// Passes only when exactly one window is open, so imp is that window's image.
		if((wList.length!=1)||(count>1)) { //if the open stacks are more than one
			IJ.error("PersintenciaJ", "There must be only one stack open.");
			return;
		}
		stack=imp.getImageStack(); //stack of the image
		nfiltrac=imp.getStackSize(); //number of tracings
		D=nfiltrac;//the first tracing is at distance D from the soma
		// Requires the current window name to have digits right after "frame", otherwise parseInt
		// throws NumberFormatException.
		int step=Integer.parseInt(WindowManager.getCurrentWindow().getName().substring(WindowManager.getCurrentWindow().getName().indexOf("frame")+5));	//frame number from the window name
		IJ.run("Z Project...", "start=1 stop="+(imp.getStackSize())+" projection='Max Intensity'"); //max projection
		gainFocus(cu, imp);
		IJ.run("Stack to Images", "");
		IJ.run("Images to Stack", "");
		IJ.run("Median...","");
		imp=WindowManager.getCurrentImage();
		IJ.setAutoThreshold(imp, "Huang"); //Binary iamges
		IJ.run(imp,"Make Binary","black thresholded remaining black");
		swin = new StackWindow(imp); //Window of the image
		step=2;
		cX=new ArrayList<Integer>();
		cY=new ArrayList<Integer>();
		gainFocus(cu, imp);
		// The system Results table gets one row per maximum, and each row seeds one tracing.
		IJ.run(imp, "Find Maxima...", "noise=10 output=List");
		ResultsTable rt = ResultsTable.getResultsTable();
		nconex=rt.getCounter(); //number of connected components
		x=new int[nconex];
		y=new int[nconex];
		// Each count starts at 1 for the maximum image itself and grows by one for each filtration
		// where the maximum reappears.
		pp=new int[nconex];
		for (i=0; i< nconex; i++) {
			x[i]= (int) rt.getValue("X", i); //x array
			y[i]= (int) rt.getValue("Y", i); //y array
			pp[i]=1;	//points in each tracing							
		}
		// These copy references only. They still hold the first maxima because x and y get new
		// arrays below.
		dx=x; //keeps the original x[] once x is reassigned
		dy=y; //keeps the original y[] once y is reassigned
		rt.reset(); //clear the results table
		gainFocus(cu, swin.getImagePlus(), step); //to get an aux image
		IJ.run(swin.getImagePlus(), "Select None", ""); //removes any selection
		IJ.run(swin.getImagePlus(), "Duplicate...", "title=Stack-"+step); //duplicates the image
		slice=WindowManager.getImage("Stack-"+step); //auxiliar image
		gainFocus(cu, swin.getImagePlus(), 1); //to get an maximal aux image
		IJ.run(swin.getImagePlus(), "Select None", ""); //removes any selection
		IJ.run(swin.getImagePlus(), "Duplicate...", "title=ImageMax");
		ImagePlus ImageMax=WindowManager.getImage("ImageMax"); //slice taken to get the tracings
		// A component is kept when its wand region, ANDed with the slice-2 copy, still has at
		// least one maximum.
		for (int k=0; k<nconex; k++) {
			gainFocus(cu, ImageMax, 1); //connected region							
			// A tolerance of 10 with 8-connectivity selects the whole foreground region that holds
			// the maximum.
			IJ.doWand(ImageMax, x[k], y[k], 10, "8-connected");
			gainFocus(cu, ImageMax, 1);
			IJ.run(ImageMax, "Create Mask", "");
			ImagePlus maskComponent=WindowManager.getImage("Mask");  //bw image of the region		
			ImageCalculator ic=new ImageCalculator(); //to combine with the aux image
			gainFocus(cu, maskComponent, 1);
			resultImage=ic.run("AND create", maskComponent, slice); //ANDs the bw mask with the aux image.
			resultImage.show(); //to get IJ-Results
			gainFocus(cu, resultImage, 1);
			IJ.run(resultImage, "Find Maxima...", "noise=10 output=Count"); //gets the result to a window
			rt = ResultsTable.getResultsTable(); //gets the ResultsTable
			// The Count output writes a single row, row 0.
			int is=(int) rt.getValue("Count",0); //gets the number of maxima in the region			
			rt.reset(); //clear the results table
			if(is!=0){
			cX.add(x[k]);
			cY.add(y[k]);}
			// Closing this Mask matters because Create Mask adds to an existing "Mask" window, and
			// the next component must start from an empty mask.
			maskComponent.changes=false;
			maskComponent.close();
			resultImage.changes=false;
			resultImage.close();
		}
		// Every Create Mask here adds to the same "Mask" window, so the result is the union of all
		// kept regions.
		for(i=0;i<cX.size();i++){
			gainFocus(cu, swin.getImagePlus(), 1);
			IJ.run(swin.getImagePlus(), "Select None", ""); //removes any selection
			gainFocus(cu, swin.getImagePlus(), 1);
			IJ.doWand(swin.getImagePlus(), cX.get(i), cY.get(i), 10, "8-connected");
			gainFocus(cu, swin.getImagePlus(), 1);
			IJ.run(swin.getImagePlus(), "Create Mask", "");}
		 ImagePlus auxImg=WindowManager.getImage("Mask");
		if(auxImg==null) //no region persists, so the mask is empty
			auxImg=IJ.createImage("Mask", "8-bit black", imp.getWidth(), imp.getHeight(), 1);
		 //Stack as the maximum
		gainFocus(cu, swin.getImagePlus(), 1);
		IJ.run(swin.getImagePlus(), "Select None", "");
		gainFocus(cu, swin.getImagePlus(), 1);
		IJ.run(swin.getImagePlus(),"Duplicate...","title=Stack-Maxima");
		maxImg=WindowManager.getImage("Stack-Maxima");
		ImageCalculator ic=new ImageCalculator(); //combine with the aux image
		gainFocus(cu, maxImg, 1);
		ImagePlus filtration=ic.run("AND create",maxImg,auxImg); //keeps the masked regions of the maximum image
		// D starts at the slice count. With 5 slices this writes D4 here, D3, D2, D1 and D0 in the
		// loop, one per slice, and D5 for the maximum image.
		D--;
		filtration.setTitle("D"+D);
		
		//Close unnecessary images
		ImageMax.changes=false;
		ImageMax.close();
		// changes=false lets close() run without asking to save.
		slice.changes=false;
		slice.close();
		gainFocus(cu, filtration, 1);
		IJ.run(filtration, "8-bit", ""); //converts to 8-bit before saving
		new FileSaver(filtration).saveAsTiff(path +File.separator+ filtration.getTitle() + ".tif");
		auxImg.changes=false;
		auxImg.close();
		
		//Count the original maxima that persist in this filtration
		gainFocus(cu, filtration, 1);
		// The maxima of this filtration are compared with the original maxima in dx and dy.
		IJ.run(filtration, "Find Maxima...", "noise=10 output=List");
		rt = ResultsTable.getResultsTable();
		int m=rt.getCounter();
		int auxx[]=new int[m];
		int auxy[]=new int[m];
		for (i=0; i< m; i++) {
			auxx[i]= (int) rt.getValue("X", i); //x array
			auxy[i]= (int) rt.getValue("Y", i); //y array							
		}
		// A tracing persists only if a maximum in the filtration sits on exactly the same pixel as
		// its original maximum. A maximum moved by one pixel is not counted.
		for(i=0;i<nconex;i++)
			for(int k=0;k<m;k++) 
				if(dx[i]==auxx[k])
					if(dy[i]==auxy[k]) pp[i]++;
		rt.reset();
		//Persistence of each leave
		for(step=3;step<=imp.getStackSize();step++){
			cX=new ArrayList<Integer>();
			cY=new ArrayList<Integer>();
			// The image from the previous step, one distance closer to the soma.
			ImagePlus filtBefore=filtration; //image at d-1
			gainFocus(cu, filtBefore, 1);
			IJ.run(filtBefore, "Find Maxima...", "noise=10 output=List");
			rt = ResultsTable.getResultsTable();
			int n=rt.getCounter();
			x=new int[n];
			y=new int[n];
			for (i=0; i< n; i++) {
				x[i]= (int) rt.getValue("X", i); //x array
				y[i]= (int) rt.getValue("Y", i); //y array							
			}
			rt.reset(); //clear the results table
			for(int k=0;k<n;k++){
				gainFocus(cu, filtBefore, 1); //connected region							
				IJ.doWand(filtBefore, x[k], y[k], 10, "8-connected");
				gainFocus(cu, filtBefore, 1);
				IJ.run(filtBefore, "Create Mask", "");
				ImagePlus mask=WindowManager.getImage("Mask");  //bw image of the region
				ic=new ImageCalculator();
				// The AND below uses whichever slice this call leaves selected.
				gainFocus(cu, swin.getImagePlus(), step);  //image at d
				slice=swin.getImagePlus();
				gainFocus(cu, mask, 1);
				resultImage=ic.run("AND create", mask, slice); //ANDs the mask with the current frame
				resultImage.show(); //to get IJ-Results
				gainFocus(cu, resultImage, 1);
				IJ.run(resultImage, "Find Maxima...", "noise=10 output=Count"); //gets the result to a window
				rt = ResultsTable.getResultsTable(); //gets the ResultsTable
				int is=(int) rt.getValue("Count",0); //gets the number of maxima in the region			
				rt.reset(); //clear the results table
				if(is!=0){
				cX.add(x[k]);
				cY.add(y[k]);}
				mask.changes=false;					
				mask.close();
				resultImage.changes=false;
				resultImage.close();
			}
			//Mask the regions of the tracings that persist
			for(i=0;i<cX.size();i++){
				gainFocus(cu, swin.getImagePlus(), 1);
				IJ.run(swin.getImagePlus(), "Select None", ""); //removes any selection
				gainFocus(cu, swin.getImagePlus(), 1);
				IJ.doWand(swin.getImagePlus(), cX.get(i), cY.get(i), 10, "8-connected");
				gainFocus(cu, swin.getImagePlus(), 1);
				IJ.run(swin.getImagePlus(), "Create Mask", "");}
			gainFocus(cu, swin.getImagePlus(), 1);
			IJ.run(swin.getImagePlus(), "Select None", ""); //removes any selection
			auxImg=WindowManager.getImage("Mask");
			if(auxImg==null) //no region persists, so the mask is empty
				auxImg=IJ.createImage("Mask", "8-bit black", imp.getWidth(), imp.getHeight(), 1);
			maxImg=WindowManager.getImage("Stack-Maxima");
			ic=new ImageCalculator(); //combine with the aux image
			gainFocus(cu, maxImg, 1);
			filtration=ic.run("AND create",maxImg, auxImg); //keeps the masked regions of the maximum image
			D--;
			filtration.setTitle("D"+D);
			filtration.show();
			gainFocus(cu, filtration, 1);
			IJ.run(filtration, "8-bit", ""); //converts to 8-bit before saving
			new FileSaver(filtration).saveAsTiff(path +File.separator+ filtration.getTitle() + ".tif");
			gainFocus(cu, filtration, 1);
			IJ.run(filtration, "Find Maxima...", "noise=10 output=List");
			rt = ResultsTable.getResultsTable();
			m=rt.getCounter();
			auxx=new int[m];
			auxy=new int[m];
			for (i=0; i< m; i++) {
				auxx[i]= (int) rt.getValue("X", i); //x array
				auxy[i]= (int) rt.getValue("Y", i); //y array							
			}
			for(i=0;i<nconex;i++)
				for(int k=0;k<m;k++) 
					if(dx[i]==auxx[k])
						if(dy[i]==auxy[k]) pp[i]++;
			rt.reset();
			// Closing the accumulated Mask lets the next step build its union from an empty image.
			auxImg.changes=false;
			auxImg.close();
		}	
		//Maximum image
		maxImg.setTitle("D"+nfiltrac);
		IJ.run(maxImg, "8-bit", "");
		new FileSaver(maxImg).saveAsTiff(path +File.separator+ maxImg.getTitle() + ".tif");
		//Barcode
		PlotWindow.noGridLines=false;
		String var=" ";
		for(i=0;i<pp.length;i++){
			var+=(String.valueOf(pp[i])+" ");
			}
		int naux=0;
		// Needs at least one maximum, because pp[0] is read.
		float gx[]=new float[pp[0]];
		float gy[]=new float[pp[0]];
		gx[0]=nfiltrac; 
		gy[0]=1;
		// Points run backwards from nfiltrac, so the bar ends at the last filtration. With
		// nfiltrac=5 and pp[0]=3, gx is 3,4,5.
		for(i=pp[0]-1;i>-1;i--){
			gx[i]=nfiltrac-naux;
			gy[i]=1;
			naux++;}
		Plot plot=new Plot("Barcode of the filtration","Filtrations","Tracings",gx,gy); //Plot
		// x covers all filtrations and y covers one row per tracing.
		plot.setLimits(0, nfiltrac, 0, nconex);
		plot.setLineWidth(2);
		plot.addPoints(gx, gy, Plot.CIRCLE);
		// Tracing k is drawn as a bar of pp[k] points at height k+1.
		for(int k=1;k<nconex;k++){
			naux=0;
			float ddx[]=new float[pp[k]];
			float ddy[]=new float[pp[k]];
			for(i=pp[k]-1;i>=0;i--){
				ddx[i]=nfiltrac-naux;
				ddy[i]=k+1;
				naux++;}
			plot.addPoints(ddx, ddy, Plot.CIRCLE);
			plot.addPoints(ddx, ddy, Plot.LINE);
		}
		ResultsTable.getResultsWindow().close();
		plot.show();
	}
	
	public class StartDialog extends JPanel {

		private JButton btnExaminar;
		private JLabel lblPath;
		private JTextField txtPath;

		public StartDialog() {
			initComponents();
		}

		private void initComponents() {

			txtPath = new JTextField();
			lblPath = new JLabel();
			btnExaminar = new JButton();

			lblPath.setText("Choose a directory to save the images:");

			btnExaminar.setText("Browse...");
			btnExaminar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					btnExaminarActionPerformed(evt);
				}
			});

			GroupLayout layout = new GroupLayout(this);
			setLayout(layout);
			layout.setHorizontalGroup(
					layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGap(0, 400, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
							.addContainerGap()
							.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(txtPath, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
									.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
											.addComponent(lblPath, GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE)
											.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
											.addComponent(btnExaminar)))
											.addGap(14, 14, 14))
					);
			layout.setVerticalGroup(
					layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGap(0, 139, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
							.addGap(27, 27, 27)
							.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
									.addComponent(lblPath)
									.addComponent(btnExaminar))
									.addGap(18, 18, 18)
									.addComponent(txtPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
									.addContainerGap(36, Short.MAX_VALUE))
					);
		}

		private void btnExaminarActionPerformed(ActionEvent evt) {

			//Function used to browse in the PC to select a given folder.

			chooser = new JFileChooser();
			// Browsing starts in the working directory.
			chooser.setCurrentDirectory(new File("."));
			chooser.setDialogTitle("Browse");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// Only folders can be chosen, which gives the output directory for the D<d>.tif files.
			chooser.setAcceptAllFileFilterUsed(false);
			
			int result = chooser.showOpenDialog(this);
			if (result == JFileChooser.APPROVE_OPTION) { 
				String dir = chooser.getSelectedFile().getPath();
				txtPath.setText(dir);
			}
		}

		public String getTxtPath() {
			return txtPath.getText();
		}

	}
}
