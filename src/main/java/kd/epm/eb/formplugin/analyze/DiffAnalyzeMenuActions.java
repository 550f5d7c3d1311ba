/*
 * Default methods that a difference-analysis spreadsheet plugin mixes in to run its context menu:
 * they build the drill-dimension menu, decide on each cell click which of its entries are visible,
 * and carry out drill, expand and collapse on the grid. The drill, expand and group-node actions
 * first rebuild the analysis scheme with refreshMetas and stop when canRefreshCellData rejects it.
 * Each command execution is wrapped so that a KDBizException is logged and shown as an error
 * notification. The page cache is the shared state. It holds the current drill menu name and a
 * two-way mapping between user-defined menu slots and dimension numbers, so
 * getDrillDimensionSubMenuItems must run before the user-defined handlers or
 * getDrillDimensionSubMenuItem can resolve custom dimensions.
 */
package kd.epm.eb.formplugin.analyze;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.analyze.command.CollapseColChildCommand;
import kd.epm.eb.formplugin.analyze.command.CollapseRowChildCommand;
import kd.epm.eb.formplugin.analyze.command.DrillRowDimCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandColChildCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandRowChildCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public interface DiffAnalyzeMenuActions extends IDiffAnalyzePlugin,DiffAnalyzePluginConstant{
	/**
	 * Shared logger for the KDBizException handlers below; as an interface field it is implicitly
	 * static and final.
	 */
	Log log = LogFactory.getLog(DiffAnalyzeMenuActions.class);
	
	
	/**
	 * Handlers for the four system dimensions pass the fixed dimension number straight to
	 * drillDimemsion and ignore the selection argument.
	 */
	default void drillDimensionEntity(Object select){
		drillDimemsion(SysDimensionEnum.Entity.getNumber());
	}

	default void drillDimensionAuditTrail(Object select){
		drillDimemsion(SysDimensionEnum.AuditTrail.getNumber());
	}

	default void drillDimensionChangeType(Object select){
		drillDimemsion(SysDimensionEnum.ChangeType.getNumber());
	}

	default void drillDimensionAccount(Object select){
		drillDimemsion(SysDimensionEnum.Account.getNumber());
	}

	/**
	 * Handlers for user-defined slots read the cache entry written by
	 * getDrillDimensionSubMenuItems; for example, slot drillDimensionUserDefined0 holds
	 * drillDimensionD1 for the first custom dimension D1, and drillUserDefinded turns that back
	 * into D1.
	 */
	default void drillDimensionUserDefined0(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined0"));
	}

	default void drillDimensionUserDefined1(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined1"));
	}

	default void drillDimensionUserDefined2(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined2"));
	}

	default void drillDimensionUserDefined3(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined3"));
	}

	default void drillDimensionUserDefined4(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined4"));
	}

	default void drillDimensionUserDefined5(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined5"));
	}

	default void drillDimensionUserDefined6(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined6"));
	}

	default void drillDimensionUserDefined7(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined7"));
	}

	default void drillDimensionUserDefined8(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined8"));
	}

	default void drillDimensionUserDefined9(Object select){
		drillUserDefinded(getView().getPageCache().get(DRILL_DIMENSION+ "UserDefined9"));
	}

	/**
	 * Handles an outline toggle on the grid. The payload's "cell" map must carry r, c and
	 * groupNodeType, because all three are unboxed to int. Column 0 means a row header and any
	 * other column means a column header. groupNodeType 1 expands with the DIRECTSUB_EXCLUDE
	 * range, 2 collapses, and any other value does nothing; for example, r=5, c=0, type 2
	 * collapses the children under row 5.
	 */
	@SuppressWarnings("unchecked")
	default void groupNodeChange(Object currObj){
		if(currObj instanceof Map){
			Map<String,Integer> cellMap = (Map<String,Integer>)((Map<?,?>) currObj).get("cell");
			if(cellMap!=null){
				int r = cellMap.get("r");
				int c = cellMap.get("c");
				int groupNodeType = cellMap.get("groupNodeType");
				boolean isRow = (c == 0);
				try {
					DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
					if(!canRefreshCellData(scheme)) {
						return;
					}
					// The refreshed scheme is stored on the spread manager before either command
					// runs, so both use the current scheme.
					getSpreadManager().setDiffAnalyzeScheme(scheme);
					if(isRow) {
						if(groupNodeType == 1) {
							new ExpandRowChildCommand(r, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager(), scheme).execute(this);
						} else if(groupNodeType == 2) {
							new CollapseRowChildCommand(r, getSpreadManager(), getspreadContainer()).execute(this);
						}
					}else {
						if(groupNodeType == 1) {
							new ExpandColChildCommand(c, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager(),scheme).execute(this);
						} else if(groupNodeType == 2) {
							new CollapseColChildCommand(c,getSpreadManager(), getspreadContainer(), getSchemeConfig()).execute(this);
						}
					}
				} catch (KDBizException e) {
					log.error(e);
					getView().showErrorNotification(e.getMessage());
				}
			}
		}

	}

	/**
	 * Removes the first "drillDimension" prefix from the cached value, so drillDimensionD1 becomes
	 * D1; a null value, meaning no cache entry, is ignored.
	 */
	default void drillUserDefinded(String subMenuKey){
		if(subMenuKey!=null){
			String dimNumber = subMenuKey.replaceFirst("drillDimension", "");
			drillDimemsion(dimNumber);
		}
	}
	
	/**
	 * 穿透维度
	 * 找到当前单元格的维度及成员
	 * 
	 * 1、如果单元格维度与穿透维度一致，那么维度成员就取当前的成员
	 * 2、单元格维度的祖先节点如果有穿透维度，那么获取穿透维度的成员
	 * 3、否则取F7控件中选择的穿透维度成员
	 * */
	default void drillDimemsion(String dimNumber){
		SpreadSelector selector = getSpreadSelector();
		if(selector==null || dimNumber==null){
			return;
		}
		// Only the first selected row is used, and the member is always read from column 0, the
		// row header, whatever column was clicked.
		int row = selector.getStartRow();
		DiffCellDimMember cellDimMember = getCellDimMember(row,0);
		if(cellDimMember==null){
			return;
		}
		String memNumber = null;
		if(dimNumber.equals(cellDimMember.getDimNumber())){
			memNumber=cellDimMember.getMemNumber();
		}
		if(memNumber==null){
			// Walks the chain of upper-dimension parents outward from the cell and takes the first
			// ancestor whose dimension matches; the loop ends at the top of the chain.
			do{
				if(cellDimMember.getUpperDimParent()==null){
					break;
				}
				cellDimMember= cellDimMember.getUpperDimParent();
				if(dimNumber.equals(cellDimMember.getDimNumber())){
					memNumber=cellDimMember.getMemNumber();
					break;
				}
			}while(true);
		}
		
		if(memNumber==null){
			// The F7 control mapped to this dimension supplies the member number from its selected
			// value.
			DynamicObject dynamicObject = (DynamicObject) getView().getModel().getValue(getF7KeyDimMap().get(dimNumber));
			memNumber = dynamicObject.getString("number");
		}
		DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
		if(!canRefreshCellData(scheme)) {
			return;
		}
		IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
		spreadManager.setDiffAnalyzeScheme(scheme);
		collapseChild(null); // 先收枝、然后钻取
		
		try {
			// Only the command itself sits inside the try, so a KDBizException from refreshMetas
			// or the collapse step's setup propagates to the caller.
			DrillRowDimCommand command = new DrillRowDimCommand(row, dimNumber, memNumber,
					RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager(), scheme);
			command.execute(this);
		} catch (KDBizException e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
		}
	}
	
	/**
	 * 展开枝节
	 */
	default void expandChild(Object select){
		SpreadSelector selector = getSpreadSelector();
		// Acts only on row-dimension cells holding a non-leaf member; getCellDimMember also
		// returns null for cells outside column 0 and row 0.
		if(!isClickRowDimCell(selector)){
			return;
		}
		DiffCellDimMember cellDimMember = getCellDimMember(selector.getStartRow(), selector.getStartCol());
		if (cellDimMember == null || cellDimMember.isIsleaf()) {
			return;
		}
		try {
			DiffAnalyzeScheme scheme = refreshMetas(getSchemeConfig());
			if(!canRefreshCellData(scheme)) {
				return;
			}
			// Expands the direct children of the selected row, using the scheme that was just
			// rebuilt.
			ExpandRowChildCommand command = new ExpandRowChildCommand(selector.getStartRow(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), getSpreadManager(),scheme);
			command.execute(this);
		} catch (KDBizException e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
		}
	}
			
	/**
	 * 收枝
	 */
	default void collapseChild(Object select){
		SpreadSelector selector = getSpreadSelector();
		// Collapse needs no scheme refresh; drillDimemsion also calls this with a null argument,
		// which is never read.
		if(selector==null ||!isClickRowDimCell(selector)){
			return;
		}
		try {
			CollapseRowChildCommand command = new CollapseRowChildCommand(selector.getStartRow(), getSpreadManager(), getspreadContainer());
			command.execute(this);
		} catch (KDBizException e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
		}
	}
	
	/**
	 * Maps a grid cell to its dimension member. Column 0 indexes the row header list by row, row 0
	 * indexes the column header list by column, and any other cell or any out-of-range index
	 * yields null. For example, (3,0) gives row member 3 when at least four exist, (0,2) gives
	 * column member 2, and (1,2) gives null.
	 */
	default DiffCellDimMember getCellDimMember(int row,int col){
		IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
		if(col == 0){
			if(spreadManager.getRowCellDimMembers() != null && row < spreadManager.getRowCellDimMembers().size()){
				return spreadManager.getRowCellDimMembers().get(row);
			}
		}else{
			if(row == 0 && spreadManager.getColCellDimMembers() != null && col < spreadManager.getColCellDimMembers().size()){
				return spreadManager.getColCellDimMembers().get(col);
			}
		}
		return null;
	}
	
	
	/*============================菜单构建========================*/
	
	/**
	 * 设置菜单
	 * */
	default void setContextMenus(){
		// Registers the drill menu under a freshly generated name, replacing any earlier one, adds
		// the drill-down item, hides the listed spreadsheet editing entries and locks the listed
		// toolbar items.
		SpreadContainer spreadContainer = this.getspreadContainer();
		
		//-----编辑菜单
		spreadContainer.addContextMenuItems(getDrillDimensionMenuItem(true), ResManager.loadKDString("钻取维度", "DiffAnalyzePlugin_11", "epm-eb-formplugin"),	getDrillDimensionSubMenuItems(), new ContextMenuWorkArea().setViewport(true));

		// Added here unconditionally, but handleCellClick hides it again on every click.
		spreadContainer.addContextMenuItems("drillDown", ResManager.loadKDString("钻取下级", "DiffAnalyzePlugin_12", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));

		//隐藏右键菜单：
		spreadContainer.hideContextMenuItems(Lists.newArrayList(
		        ContextMenuItemsEnum.INSERTROWMANY,
		        ContextMenuItemsEnum.INSERTCOLUMNMANY,
		        ContextMenuItemsEnum.INSERTROWS,
		        ContextMenuItemsEnum.HIDEROWS,
		        ContextMenuItemsEnum.UNHIDEROWS,
		        ContextMenuItemsEnum.INSERTCOLUMNS,
		        ContextMenuItemsEnum.DELETEROWS,
		        ContextMenuItemsEnum.DELETECOLUMNS,
		        ContextMenuItemsEnum.CLEARCONTENTS,
		        ContextMenuItemsEnum.CUT,
		        ContextMenuItemsEnum.COPY,
		        ContextMenuItemsEnum.PASTE,
		        ContextMenuItemsEnum.PASTEOPTIONS,
		        ContextMenuItemsEnum.PASTEALL,
		        ContextMenuItemsEnum.PASTEFORMULA,
		        ContextMenuItemsEnum.PASTEVALUES,
		        ContextMenuItemsEnum.PASTEFORMATTING,
		        ContextMenuItemsEnum.PASTEVALUESFORMATTING,
		        ContextMenuItemsEnum.PASTEFORMULAFORMATTING,
		        ContextMenuItemsEnum.SORT,
		        ContextMenuItemsEnum.INSERTCOMMENT,
		        ContextMenuItemsEnum.RICHTEXT,
		        ContextMenuItemsEnum.INSERTCOPIEDCELLS,
		        ContextMenuItemsEnum.INSERTCUTCELLS,
		        ContextMenuItemsEnum.CELLSFORMAT,
		        ContextMenuItemsEnum.DELETEROWORCOLUMNS,
		        ContextMenuItemsEnum.SLICERSORTASCEND,
		        ContextMenuItemsEnum.SLICERSORTDESCEND,
		        ContextMenuItemsEnum.INSERTROWORCOLUMNS
		    ), Lists.newArrayList());

		//锁定
		this.getspreadContainer().lockToolbarItems(Lists.newArrayList(
	        ToolBarItemsEnum.SWITCHVIEW,
	        ToolBarItemsEnum.LOCKCELLS,
	        ToolBarItemsEnum.SETTING,
	        ToolBarItemsEnum.UPLOADFILE,
	        ToolBarItemsEnum.INSERTROWANDCOL
	    ), new ArrayList<>());
		
	}

	/**
	 * Builds the drill submenu from the four system dimensions plus every non-preset dimension, in
	 * getAllDimension order. A preset dimension is named drillDimension plus its number. Each
	 * custom dimension takes the next slot drillDimensionUserDefinedN, and the cache stores both
	 * directions. For example, second custom dimension D2 gives drillDimensionUserDefined1 ->
	 * drillDimensionD2 and drillDimensionD2 -> drillDimensionUserDefined1. Each call renumbers
	 * slots from 0.
	 */
	default List<Map<String, Object>> getDrillDimensionSubMenuItems(){
		List<Map<String, Object>> subMenus = new LinkedList<>();
		int userDimIndex = 0;
		for(Dimension dimension:getAllDimension()){
			if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) 
					|| SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber()) 
					|| SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) ||			//系统维度
				!dimension.isPreset()){																			//自定义维度
				Map<String, Object> drillDimension = new HashMap<>();
				if(dimension.isPreset()){
					drillDimension.put("name", DRILL_DIMENSION+dimension.getNumber());
				}else{
					drillDimension.put("name", DRILL_DIMENSION+USER_DEFINED+userDimIndex);
					getView().getPageCache().put(DRILL_DIMENSION+USER_DEFINED+userDimIndex, DRILL_DIMENSION+dimension.getNumber());
					getView().getPageCache().put(DRILL_DIMENSION+dimension.getNumber(), DRILL_DIMENSION+USER_DEFINED+userDimIndex);
					userDimIndex++;
				}
				drillDimension.put("text", dimension.getName());
				subMenus.add(drillDimension);
			}
		}
		return subMenus;
	}
	
	/**
	 * Returns the current name of the top-level drill menu, defaulting to drillDimension when
	 * nothing is cached. With reCreate set, the old item is deleted, and a new name with the
	 * current millisecond time appended is generated and cached. Callers must re-add the menu
	 * under the returned name, or it stays removed.
	 */
	default String getDrillDimensionMenuItem(boolean reCreate){
		String drillDimensionMenuItem = getView().getPageCache().get("DrillDimensionMenuItem");
		if(drillDimensionMenuItem==null){
			drillDimensionMenuItem = DRILL_DIMENSION;
		}
		if(reCreate){
			getspreadContainer().deleteContextMenuItems(drillDimensionMenuItem);
			drillDimensionMenuItem = DRILL_DIMENSION + System.currentTimeMillis();
			getView().getPageCache().put("DrillDimensionMenuItem", drillDimensionMenuItem);
		}
		return drillDimensionMenuItem;
	}
	
	/**
	 * Uses the same filter as getDrillDimensionSubMenuItems but returns the dimensions; the two
	 * must match so that each listed dimension has a submenu entry.
	 */
	default List<Dimension> getDrillDimensionList() {
		return getAllDimension().stream()
        .filter(e -> SysDimensionEnum.Entity.getNumber().equals(e.getNumber()) ||
        		SysDimensionEnum.AuditTrail.getNumber().equals(e.getNumber()) ||
        		SysDimensionEnum.ChangeType.getNumber().equals(e.getNumber()) ||
        		SysDimensionEnum.Account.getNumber().equals(e.getNumber()) ||
        		!e.isPreset()).collect(Collectors.toList());
	}
	
	/**
	 * Recomputes menu visibility for each click. The drill menu is always deleted and renamed
	 * first, and it is re-added only when at least one dimension can be drilled. Hidden and shown
	 * entries are grouped per top-level name in two lists and applied in one call.
	 */
	default void handleCellClick(SpreadSelector selector) {
		if (selector != null) {
			SpreadContainer spreadContainer = this.getspreadContainer();
			
			List<MenuItem> hideItems = new ArrayList<>(16);
	        List<MenuItem> showItems = new ArrayList<>(16);
			String menuName_drillDim = getDrillDimensionMenuItem(true); // 钻维主菜单项
	        boolean display_drillDim = false;
	        
			if(this.isClickRowDimCell(selector)){
				addToMenuItems(hideItems, "drillDown", null);
				addToMenuItems(hideItems, "drillUp", null);
				
				Map<String, String> f7KeyDimMap = getF7KeyDimMap();
				
				Set<String> schemeDims = getSchemeDims();
				
				String f7Key;
				String childDim = null;
				
				//点击行 单元格
				DiffCellDimMember cellDimMember = getCellDimMember(selector.getStartRow(), selector.getStartCol());
				// If the next row's parent is this cell (same dimension and member), the row is
				// already drilled into the next row's dimension, which is then excluded; for
				// example, Entity E1 followed by an Account row under E1 gives childDim Account.
				DiffCellDimMember nextCellDimMember = getCellDimMember(selector.getStartRow() + 1, selector.getStartCol());
				if(nextCellDimMember !=null){
					if(nextCellDimMember.getParent() != null) {
						if(nextCellDimMember.getParent().getDimNumber().equals(cellDimMember.getDimNumber())
								&& nextCellDimMember.getParent().getMemNumber().equals(cellDimMember.getMemNumber())) {
						childDim = nextCellDimMember.getDimNumber();
						}
					}
				}
				
				if(cellDimMember != null){
					// 钻取子层维度
					// 钻取维度不能重复
					Map<String, DiffCellDimMember> rowCellDimMap = new HashMap<>();
					String dimNumber = cellDimMember.getDimNumber();
					rowCellDimMap.put(cellDimMember.getDimNumber(), cellDimMember);
					while(cellDimMember.getUpperDimParent()!=null){
						cellDimMember = cellDimMember.getUpperDimParent();
						rowCellDimMap.putIfAbsent(cellDimMember.getDimNumber(), cellDimMember);
					}
					// 找到当前列维度, null表示无列维度组合
					String currentColDim = null;
					
					IDiffAnalyzeSpreadManager spreadManager =  getSpreadManager();
					if (spreadManager != null && spreadManager.getColDimension() != null){
						currentColDim = spreadManager.getColDimension().getNumber();
					}
					
					// Each dimension is checked in this order: the column dimension is hidden,
					// then the already drilled child is hidden. A dimension in the row chain is
					// shown only if its member is non-leaf, and a dimension fixed in the scheme is
					// hidden. Any other dimension is shown only when its F7 value has children and
					// it differs from the cell's own dimension.
					for (Dimension dim : getDrillDimensionList()) {
						if (currentColDim != null && currentColDim.equals(dim.getNumber())) {
		                 //排除列维度组合 的维度
		                 addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dim));
		                 continue;
						} 
						if (childDim != null && childDim.equals(dim.getNumber())) {
	                 //排除下一行已钻取的子维度
	                 addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dim));
	                 continue;
					} 
						if(rowCellDimMap.containsKey(dim.getNumber())){
							//行维度组合内的维度，只有非叶维可以钻取
							if(rowCellDimMap.get(dim.getNumber()).isIsleaf()){
								addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dim));
							}else{
								addToMenuItems(showItems, menuName_drillDim, getDrillDimensionSubMenuItem(dim));
								display_drillDim = true;
							}
							continue;
						}
						
						f7Key = f7KeyDimMap.get(dim.getNumber());
						
						// 1.如果当前选择维度是指定了明细，则不显示
	                    if (schemeDims != null && schemeDims.contains(dim.getNumber())) {
	                        addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dim));
	                        continue;
	                    }
	                    
						//判断 在行内单元格钻维，是否有下级
						DynamicObject dynamicObject = (DynamicObject) getView().getModel().getValue(f7Key);
						
						// 2. 钻取维度不是当前单元格维度 && 选择值有下级
						if (!dim.getNumber().equals(dimNumber)
								&& dynamicObject != null && !dynamicObject.getBoolean("isleaf")) {
							addToMenuItems(showItems, menuName_drillDim, getDrillDimensionSubMenuItem(dim));
	                        display_drillDim = true;
	                        continue;
						}
						
						addToMenuItems(hideItems, menuName_drillDim, getDrillDimensionSubMenuItem(dim));
					}
				}
				
			} else {
				// Cells that are not row headers hide the whole drill menu and show the cell's
				// dimension information on the status bar instead.
				addToMenuItems(hideItems, "drillDown", null);
				addToMenuItems(hideItems, "drillUp", null);
				addToMenuItems(hideItems, menuName_drillDim, null);
				displayDimInfoOnStatusBar(selector);
			}
			
			// hideItems always holds drillDown, so this block runs on every click, re-adding the
			// full drill menu under its new name before visibility is applied.
			if (hideItems.size() > 0 || showItems.size() > 0) {
				if (display_drillDim)
					spreadContainer.addContextMenuItems(menuName_drillDim, ResManager.loadKDString("钻取维度", "DiffAnalyzePlugin_11", "epm-eb-formplugin"),
							getDrillDimensionSubMenuItems(), new ContextMenuWorkArea().setViewport(true));
				spreadContainer.hideShowContextMenuItems(hideItems, showItems);
			}
		}
	}
	
	/**
	 * Reads the set of F7 keys stored as JSON under VISIBLE_F7KEYS; a missing or empty entry gives
	 * an immutable empty set.
	 */
	@SuppressWarnings("unchecked")
	default Set<String> getVisibleF7Keys(){
		String key = this.getView().getPageCache().get(VISIBLE_F7KEYS);
		if (StringUtils.isNotEmpty(key)) {
			return (Set<String>) SerializationUtils.fromJsonString(key, Set.class);
		}
		return Collections.emptySet();
	}
	
	/**
	 * Resolves a dimension to its submenu name. Preset dimensions get the prefix directly, and
	 * custom ones go through the cache entry written by getDrillDimensionSubMenuItems, which is
	 * null until that method has run. A null dimension gives null.
	 */
	default String getDrillDimensionSubMenuItem(Dimension dimension){
		if(dimension!=null){
			if(dimension.isPreset()){
				return DRILL_DIMENSION+dimension.getNumber();
			}else{
				return this.getView().getPageCache().get(DRILL_DIMENSION+dimension.getNumber());
			}
		}
		return null;
	}
	
	
	/**
	 * Adds a submenu entry under the top-level item with the given name, creating that item on
	 * first use, so all entries for one menu collect under a single MenuItem. A null subMenuName
	 * only registers the top-level item, and repeated submenu names are added again rather than
	 * merged.
	 */
	default void addToMenuItems(List<MenuItem> menuItems,String menuName,String subMenuName){
		if(menuItems==null || menuName==null){
			return;
		}
		MenuItem _menuItem= null;
		for(MenuItem m:menuItems){
			if(menuName.equals(m.getName())){
				_menuItem = m;
				break;
			}
		}
		if(_menuItem==null){
			_menuItem = new MenuItem(menuName);
			menuItems.add(_menuItem);
		}
		if(_menuItem!=null && subMenuName!=null){
			_menuItem.addSubMenuItem(new MenuItem(subMenuName));
		}
	}
	
	
	
}
