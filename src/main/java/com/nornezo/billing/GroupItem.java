package com.nornezo.billing;

public class GroupItem
{
    public GroupItem()
    {
    }
}
