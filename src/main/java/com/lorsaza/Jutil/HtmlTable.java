/*
 * Builds an HTML table from Vectors of String cells and renders it as markup using one of a few
 * fixed attribute styles. A caller sets the header first, which fixes the column count, and then
 * adds rows, which are padded to that count and have empty cells replaced by a non-breaking space
 * entity. Rows can be reordered in place by one column, either as integers or by unsigned byte
 * order, before toString emits the table. Htmlhead and Htmltail supply a page prefix and suffix to
 * wrap around that output.
 */
package com.lorsaza.Jutil;

import java.util.Vector;

//////////////////////////////////////////////////////////////////////////////////////////////////
// 由 Vector<String> 数组组成 html 表格 及 样式定义
//////////////////////////////////////////////////////////////////////////////////////////////////
public class HtmlTable
{
    /**
     * Set only by setHead. addRow pads to this count and toString emits exactly this many cells
     * per row, so setHead must run before any addRow. Rows added while it is still 0 are not
     * padded, and a later, larger header makes toString throw an index exception on those shorter
     * rows.
     */
    int		col_num;    // 列数
    /**
     * Header cells. setHead replaces this with the caller's own Vector, which is then edited in
     * place.
     */
    Vector 	head	= new Vector();
    /**
     * Holds one Vector of String cells per row, in display order; sort swaps entries of this list.
     */
    Vector 	rows	= new Vector();
    
    // 表格样式
    boolean	haveHead;
    /**
     * Attribute text placed inside the opening tags of the table, the header tr and td, and the
     * body tr and td. setStyle overwrites all five together.
     */
    String 	table_property;
    String 	tr_head_property;
    String 	td_head_property;
    String 	tr_rows_property;
    String 	td_rows_property;
    
    // 排序方式
    static final int  SORT_INT		= 0;
    static final int  SORT_STRING	= 1;
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 设置表格样式(默认为1)
    // 1: 有标题,有边框
    // 2: 有标题,无边框,黑色背景
    // 其他: 无标题
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public HtmlTable()
    { 
        // Style 1 gives a header row, a one-pixel grey border and a light blue header background.
        this.setStyle( 1 );
    }
    
    /**
     * Any id other than 1 or 2, such as 0 or 3, turns off the header row and clears every
     * attribute string, so toString emits bare tags.
     */
    void setStyle( int style_id )
    {
        if( style_id==1 )
        {
            haveHead			= true;
            table_property 		= " border='1' cellpadding='3' cellspacing='0' bordercolor='#cccccc' ";
            tr_head_property	= " bgcolor='#cee7ee' ";
            td_head_property	= "";
            tr_rows_property	= "";
            td_rows_property 	= "";
        }
        else
        if( style_id==2 )
        {
            haveHead			= true;
            table_property 		= " bgcolor='#000000' border=0  leftmargin=40 topmargin=40 ";
            tr_head_property	= " bgcolor='#aaaaaa'";
            td_head_property	= "";
            tr_rows_property	= "";
            td_rows_property 	= "";
        }
        else
        {
            haveHead			= false;
            table_property 		= "";
            tr_head_property	= "";
            td_head_property	= "";
            tr_rows_property	= "";
            td_rows_property 	= "";
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 设置表格标题
    // 同时确定该表格的列数
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void setHead( Vector head )
    {
        // The caller's Vector is kept, not copied. setNoNull therefore rewrites its empty cells
        // too, and later changes by the caller show up in the output.
        this.head	= head;
        
        setNoNull( this.head );
        
        // Taken after setNoNull, which only replaces elements and never changes the size.
        this.col_num = head.size();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 添加 1 行数据
    // 如果该行数据的数量 < col_num 则补齐
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void addRow( Vector row )
    {
        // Longer rows are kept whole, but toString prints only their first col_num cells. setSize
        // fills the gap with nulls, which setNoNull then turns into "&nbsp;"; for example, a
        // 2-cell row with col_num 4 ends as [a, b, &nbsp;, &nbsp;].
        if( row.size()<col_num )
            row.setSize( col_num );
        
        // This also mutates the caller's Vector. Every cell must be a String, or the cast in
        // setNoNull throws ClassCastException.
        setNoNull( row );
        
        rows.add( row );
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 字符串比较函数
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public static int compare( String str_01, String str_02 )
	{
        // Prints "error" and returns -2 when either side is null; sort only acts on -1, so a null
        // cell is never moved ahead.
        if( str_01 == null || str_02 == null )
        {
            System.out.println( "error" );
            return -2;
        }
        
		if( str_01.equals( str_02 ) )
			return 0;
		
		// Encodes with the platform default charset and compares bytes as unsigned values 0 to
		// 255, so order follows the encoded bytes rather than letters; for example, "B" (66) sorts
		// before "a" (97).
		byte[] bytes_01 = str_01.getBytes();
		byte[] bytes_02 = str_02.getBytes();
		
		for( int i=0; i<bytes_01.length && i<bytes_02.length; i++ )
		{
			if( (bytes_01[i] & 0xFF) > (bytes_02[i] & 0xFF) )
				return 1;
			else
			if( (bytes_01[i] & 0xFF) < (bytes_02[i] & 0xFF) )
				return -1;
		}
		
		// All shared bytes matched, so the shorter string sorts first: "ab" against "abc" returns
		// -1, and "abc" against "ab" returns 1.
		if( bytes_01.length > bytes_02.length )
			return 1;
		else
			return -1;
	}
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 排序(选择排序)
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void sort( int col, int mode ) 
    {
        Vector	temp;
        int 	k;
        
        // Selection sort, ascending and in place on rows: each pass finds the smallest cell at col
        // from position i onward and swaps that row into i. The swaps can reorder rows whose keys
        // are equal. A col at or past col_num, fewer than two rows, or a mode other than SORT_INT
        // or SORT_STRING leaves rows unchanged.
        if( col >= col_num ) 
            return;
        
        if( rows.size() <= 1 ) 
            return;
        
        if( mode == SORT_INT ) 
        {
        	try
        	{
	            // 按整型数字排序
	            for( int i=0; i<rows.size()-1; i++ ) 
	            {
	                 k = i;
	                 for( int j = i+1; j < rows.size(); j++ ) 
	                 {
	                    // toInt turns non-numeric cells, including the "&nbsp;" filler, into 0, so
	                    // "10", "&nbsp;", "3" sort as 0, 3, 10. The strict less-than keeps the
	                    // earliest of several equal minimums as k.
	                    if( toInt(((String)((Vector)rows.get(j)).get(col))) < toInt(((String)((Vector)rows.get(k)).get(col))) ) 
	                        k=j;
	                 }
	                 if( k != i ) 
	                 {
	                     temp				= (Vector)rows.get(i);
	                     rows.set( i, rows.get(k) );
	                     rows.set( k, temp );
	                 }
	            }
        	}
        	catch( Exception e )
        	{
        		// An exception here, such as one from a non-String cell, stops the sort partway
        		// and leaves rows partly ordered.
        		e.printStackTrace();
        	}
        }
        else
        if( mode == SORT_STRING ) 
        {
            // 按字符串排序
            for( int i=0; i<rows.size()-1; i++ ) 
            {
                 k = i;
                 for( int j = i+1; j < rows.size(); j++ ) 
                 {
                    // Only -1 counts as smaller, so compare's -2 for a null cell never moves a
                    // row.
                    if( compare( ((String)((Vector)rows.get(j)).get(col)), ((String)((Vector)rows.get(k)).get(col)) ) == -1 ) 
                        k=j ;
                 }
                 if( k != i ) 
                 {
                    temp				= (Vector)rows.get( i );
                    rows.set( i, rows.get(k) );
                    rows.set( k, temp );
                 }
            }
        }
    }
    
    /**
     * Page prefix for toString's output: the html tag, a content-type meta with charset GB2312, a
     * style block for td and p fonts and the odd and even classes, and an opened body tag. The
     * refresh meta is added only when refresh is above 0, which its fixed value of 0 never is.
     */
    public String Htmlhead()
    {
        // 系统属性
    	String charset	= "GB2312";
    	int 	refresh	= 0;
         
        String head_str = "";
        
        head_str += "<html>\n";
        head_str += "<meta http-equiv='content-type' content='text/html; charset="+charset+"'>\n";
        if( refresh>0 )
            head_str += "<meta http-equiv='Refresh' content='"+refresh+"'>\n";
        
        head_str += "<style>\n";
        head_str += "  <!--\n";
        head_str += " td{ font-size: 12px; line-height: 120%} .unnamed1 { border: 1px #000000 \n";
        head_str += "dotted; background-color: B3E5FF} .odd { BACKGROUND-COLOR: #efefef } .even {\n";
        head_str += "BACKGROUND-COLOR: #d4d4d4 } p{ font-size: 12px; line-height: 120%}\n";
        head_str += "-->\n";
        head_str += "</style>\n";
        
        head_str += "<body bgColor='#ffffff' leftMargin='5' topMargin='1' marginwidth='5' marginheight='5'>\n";
        head_str += "\n";
        
        return head_str;
    }
    
    /**
     * Closes the body and html tags that Htmlhead opened.
     */
    public String Htmltail()
    {
        return "</body></html>\n";
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 将表格以 HTML 格式输出
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public String toString()
    {
        String s4			= "    ";
        String s8			= "        ";
        
        // Cell values go into the markup as-is with no escaping, so text containing < or & is read
        // by the browser as markup.
        String ret			= "<table "+table_property+"> \n";
        
        // 输出表格标题
        if( haveHead )
        {
            ret				+= s4+"<tr "+tr_head_property+"> \n";
            // With the default empty head and col_num of 0, this writes an empty header row.
            for( int i=0; i<col_num; i++ )
            {
                ret			+= s8+"<td "+td_head_property+">"+head.get(i)+"</td> \n";
            }
            ret				+= s4+"</tr>\n";
        }
        
        // 输出表格内容
        for( int j=0; j<rows.size(); j++ )
        {
            ret				+= s4+"<tr "+tr_rows_property+"> \n";
                for( int i=0; i<col_num; i++ )
                {
                    // Each row needs at least col_num cells, which addRow guarantees only when
                    // setHead came first.
                    Vector row = (Vector)rows.get(j);
                    ret		+= s8+"<td "+td_rows_property+">"+row.get(i)+"</td>\n";
                }
            ret				+= s4+"</tr>\n";
        }
        
        ret					=   ret+"</table>\n";
        
        return ret;
    }
    
    // 设置 Vector 中无 null 值
    private void setNoNull( Vector vec )
    {
        // Null becomes "&nbsp;" first, so the String cast on the next check never sees null. Then
        // "" and a single space also become "&nbsp;"; other whitespace, such as two spaces, is
        // left as it is.
        for( int i=0; i<vec.size(); i++ )
        {
            if( vec.get(i) == null )
                vec.set( i, "&nbsp;" );
                
            if( ( ((String)(vec.get(i))).equals("") ) ||
                ( ((String)(vec.get(i))).equals(" ") ) )
                vec.set( i, "&nbsp;" );
        }
    }
    
    // 字符串转换为整型
    private int toInt(String str)
    {
    	// Any parse failure, including null, gives 0, so blank and text cells sort together with
    	// zero.
    	int ret = 0;
    	try
    	{
    		ret = Integer.parseInt( str );
    	}
    	catch( Exception ignoreE )
    	{
    		ret = 0;
    	}
    	
    	return ret;
    }

}
